/*
 * Starts the context with dg.driver.id set to modbus, not opcua, and verifies that the spied App's
 * start is never called under that id.
 */
package iot.tmis.top;

import cn.airiot.sdk.App;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

@SpringBootTest(properties = "dg.driver.id=modbus")
class WrongDriverIdTest {

    @SpyBean
    private App app;

    @Test
    void theDriverDoesNotStartUnderAnotherDriverId() throws Exception {
        verify(app, never()).start(any());
    }
}
