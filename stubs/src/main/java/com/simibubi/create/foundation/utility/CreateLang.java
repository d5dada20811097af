// Stand-in for Create: com.simibubi.create.foundation.utility.CreateLang.
package com.simibubi.create.foundation.utility;

public class CreateLang {
}
