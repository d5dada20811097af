package com.rallarel.loconautics.config.command;
import com.rallarel.loconautics.TestServer;
import org.junit.jupiter.api.Test;
class ProbeTest {
    @Test void probe() {
        for (String l : new String[]{"/dbgloco config blocks", "/dbgloco config gauges", "/dbgloco config bogeys", "/dbgloco steer trace", "/dbgloco steer trace", "/dbgloco portal trace", "/dbgloco portal trace true","/dbgloco portal trace false"})
            System.out.println("CMD " + l + " -> " + TestServer.run(l));
    }
}
