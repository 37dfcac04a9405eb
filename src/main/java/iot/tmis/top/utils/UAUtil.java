/*
 * Helpers for Milo endpoint descriptions. replaceURL builds a copy with a new URL and keeps every
 * other field. describeEndpoint gives the toString text with the certificate bytes masked.
 */
package iot.tmis.top.utils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;

public class UAUtil {
    public static EndpointDescription replaceURL(EndpointDescription e, String url){
        return new EndpointDescription(url, e.getServer(), e.getServerCertificate(),
                e.getSecurityMode(), e.getSecurityPolicyUri(),
                e.getUserIdentityTokens(), e.getTransportProfileUri(), e.getSecurityLevel());
    }

    // 描述端点时隐藏服务器证书的字节内容
    public static String describeEndpoint(EndpointDescription e) {
        // Splits on "=" and looks for the first piece that mentions ByteString. The piece after it
        // holds the certificate bytes up to the securityMode key, and it is replaced by a
        // placeholder. If no piece matches, the text is returned unchanged.
        List<String> parts = new LinkedList<>(Arrays.asList(e.toString().split("=")));
        int i = 0;
        while (i < parts.size() && !parts.get(i).contains("ByteString")) i++;
        if (i + 1 < parts.size()) {
            parts.remove(i+1);
            parts.add(i+1, "[...]}, securityMode");
        }
        return String.join("=", parts);
    }
}
