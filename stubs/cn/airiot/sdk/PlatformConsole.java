/*
 * Part of the stand-in for the AirIoT platform (both SDK generations): the platform's requests come
 * from standard input, one a line, "<method> <json>", and what reaches the platform is printed on
 * standard output, one JSON line each.
 */
package cn.airiot.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PlatformConsole {

    public interface Handler {
        Object handle(String method, String body) throws Exception;
    }

    private PlatformConsole() {
    }

    /**
     * Serves the requests of standard input in a thread of its own, printing each result or exception message.
     */
    public static void serve(Handler handler) {
        Thread requests = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    String[] request = line.trim().split("\\s+", 2);
                    try {
                        print("request", request[0], "result", handler.handle(request[0], request.length > 1 ? request[1] : ""));
                    } catch (Throwable e) {
                        print("request", request[0], "exception", e.getMessage());
                    }
                }
            } catch (IOException e) {
                print("request", "", "exception", e.getMessage());
            }
        }, "airiot-requests");
        requests.setDaemon(true);
        requests.start();
    }

    public static void print(Object... pairs) {
        Map<String, Object> line = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            line.put((String) pairs[i], pairs[i + 1]);
        }
        System.out.println(JSON.toJSONString(line, SerializerFeature.WriteMapNullValue));
    }

    public static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }
}
