// Stand-in for Create: com.simibubi.create.Create.
package com.simibubi.create;

public class Create {
}
