// Stand-in for Create: com.simibubi.create.CreateClient.
package com.simibubi.create;

public class CreateClient {
}
