/*
 * Exposes HTTP endpoints for exploring an OPC UA server's address space and turning browsed nodes
 * into data-point tags. /browse and /variables each reuse or open a client session through
 * getClient, resolve a start node with startNodeOrRoot, and wrap results in TagResponse; /convert
 * works offline on nodes the caller already browsed. Sessions are shared with the driver through
 * the static OpcDriverImpl.sessionMap and removed by a task on the driver's executor five minutes
 * after creation. Failures are reported as 400 responses whose body carries a message and null
 * data.
 */
package iot.tmis.top.controllers;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import iot.tmis.top.config.ClientConfig;
import iot.tmis.top.models.ConnectionSetting;
import iot.tmis.top.models.SettingSinConnRead;
import iot.tmis.top.models.Settings;
import iot.tmis.top.models.Tag;
import iot.tmis.top.services.KeyStoreLoader;
import iot.tmis.top.services.OpcDriverImpl;
import iot.tmis.top.services.UaClientService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.client.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.UaRuntimeException;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@Api("OPCUA 驱动接口")
@RestController
@CrossOrigin
public class Opc {

    private final static Logger log = LoggerFactory.getLogger(Opc.class);

    @Autowired
    private KeyStoreLoader keyStoreLoader;

    @ApiOperation(value = "将扫点结果转化为数据点", notes = "在请求 body 中传递扫点返回的结果，将 nodeClaas 字段为 Variable 且 IDType 为 s 的点转化为数据点返回。")
    @ApiResponses({
        @ApiResponse(code = 200, message = "转化结果", response = TagResponse.class),
        @ApiResponse(code = 400, message = "输入参数为空列表", response = TagResponse.class)}
    )
    @PostMapping("/convert")
    public ResponseEntity<TagResponse> convert2Tags(@RequestBody List<SimpleNode> nodes) {
        if (nodes == null) {
            return ResponseEntity.badRequest().body(TagResponse.failedResponse("nodes为空"));
        } else {
            List<Tag> tags = new ArrayList<>();
            for (SimpleNode simpleNode : nodes) {
                if (!simpleNode.getNodeClass().equals(NodeClass.Variable.name())) {
                    continue;
                }
                tags.add(simpleNode.toTag());
            }
            return ResponseEntity.ok().body(TagResponse.successResponse(tags));
        }
    }


    @ApiOperation(value = "根据命名空间和标识获取下一层数据", notes = "连接服务器，获取指定节点的子节点信息（不包含子节点的子节点）。" +
        "前5个参数为连接信息，后3个参数为起点数据。后3个参数为空时从根节点开始读取。")
    @ApiResponses({
        @ApiResponse(code = 200, message = "返回扫点结果", response = TagResponse.class),
        @ApiResponse(code = 400, message = "请求错误", response = TagResponse.class)
    })
    @GetMapping("/browse")
    public ResponseEntity<TagResponse> browse(ConnectionSetting apiSettings, Integer namespaceIndex, String identifier, String idType) {
        OpcUaClient opcUaClient;
        try {
            opcUaClient = getClient(apiSettings);
        } catch (Exception e) {
            e.printStackTrace();
            log.warn("browse接口创建连接失败,key={},msg={},class={}",
                apiSettings.connectionKey(),
                e.getMessage(),
                e.getClass());
            return ResponseEntity.badRequest().body(TagResponse.failedResponse("连接服务器失败:" + e.getMessage()));
        }
        // A missing namespace or identifier means browsing from the root folder; only an
        // identifier that cannot be parsed gives a 400.
        Optional<NodeId> startNode = startNodeOrRoot(namespaceIndex, identifier, idType);
        if (!startNode.isPresent()) {
            return ResponseEntity.badRequest().body(TagResponse.failedResponse(
                "解析nodeId失败:" + nodeString(namespaceIndex, identifier, idType)));
        }
        List<SimpleNode> tags = new ArrayList<>();
        try {
            // browseNodes returns only the direct children of the start node, so this lists a
            // single level of the address space.
            opcUaClient.getAddressSpace().browseNodes(startNode.get()).forEach(u -> {
                // The cast makes Java pick the UaVariableNode constructor, which records the
                // variable's data type; without it the UaNode overload runs and the type stays
                // unknown.
                if (u instanceof UaVariableNode) {
                    tags.add(new SimpleNode((UaVariableNode) u));
                } else {
                    tags.add(new SimpleNode(u));
                }
            });
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(TagResponse.failedResponse("数据获取失败=" + e.getMessage()));
        }
        return ResponseEntity.ok().body(TagResponse.successResponse(tags));
    }


    @ApiOperation(value = "获取所有NodeClass为Variable的节点", notes = "连接服务器，从指定节点（未知名时为根节点）开始递归的查找子节点（不包含请求中指定节点），返回全部  NodeClass 为 Variable 的节点。不会返回 NodeClass 为 Variable 的节点的子节点。")
    @ApiResponses({
        @ApiResponse(code = 200, message = "返回扫点结果", response = TagResponse.class),
        @ApiResponse(code = 400, message = "请求错误", response = TagResponse.class)
    })
    @GetMapping("/variables")
    public ResponseEntity<TagResponse> getAllVariables(ConnectionSetting apiSettings, Integer namespaceIndex,
                                                       String identifier, String idType, Paging page, StringMatcher matcher) {
        OpcUaClient opcUaClient;
        try {
            opcUaClient = getClient(apiSettings);
        } catch (Exception e) {
            log.warn("variables接口创建连接失败,key={},msg={}, class={}",
                apiSettings.connectionKey(),
                e.getMessage(),
                e.getClass());
            return ResponseEntity.badRequest().body(TagResponse.failedResponse("连接服务器失败:" + e.getMessage()));
        }
        // Only key 2 ever receives nodes; the -1 list stays empty and is skipped when results are
        // gathered below.
        Map<Integer, List<SimpleNode>> nodeMap = new HashMap<>();
        nodeMap.put(-1, new ArrayList<>());
        nodeMap.put(2, new ArrayList<>());

        Optional<NodeId> startNode = startNodeOrRoot(namespaceIndex, identifier, idType);
        if (!startNode.isPresent())
            return ResponseEntity.badRequest().body(TagResponse.failedResponse(
                "解析nodeId失败:" + nodeString(namespaceIndex, identifier, idType)));
        // page and matcher are bound from query parameters and carry state through the whole
        // recursion: page counts every name-matched variable, so offset and limit apply to the
        // entire walk rather than to one level.
        recursivelyBrowse(opcUaClient, startNode.get(), nodeMap, page, matcher);
        List<SimpleNode> ret = new ArrayList<>();
        for (int i : nodeMap.keySet()) {
            if (i == -1) continue;
            ret.addAll(nodeMap.get(i));
        }
        return ResponseEntity.ok().body(TagResponse.successResponse(ret));
    }

    /**
     * Falls back to the root folder when identifier is null or empty or namespaceIndex is null;
     * otherwise parses the text built by nodeString and returns empty when the SDK rejects it.
     */
    private static Optional<NodeId> startNodeOrRoot(Integer namespaceIndex, String identifier, String idType) {
        if (StringUtils.isEmpty(identifier) || namespaceIndex == null) {
            return Optional.of(Identifiers.RootFolder);
        }
        String nodeString = nodeString(namespaceIndex, identifier, idType);
        try {
            return Optional.of(NodeId.parse(nodeString));
        } catch (UaRuntimeException e) {
            log.warn("解析nodeId失败: str={}, msg={}", nodeString, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Builds the textual node id form, defaulting the id type to s; for namespace 2, identifier
     * Temp and no idType the result is ns=2;s=Temp.
     */
    private static String nodeString(Integer namespaceIndex, String identifier, String idType) {
        return String.format("ns=%d;%s=%s", namespaceIndex, StringUtils.isEmpty(idType) ? "s" : idType, identifier);
    }

    /**
     * Depth-first walk: variable nodes are tested against matcher and paged, every other node is
     * descended into, so children of variables are never visited.
     */
    private static void recursivelyBrowse(OpcUaClient opcUaClient, NodeId nodeId, Map<Integer, List<SimpleNode>> nodes, Paging page, StringMatcher matcher) {
        try {
            List<? extends UaNode> children = opcUaClient.getAddressSpace().browseNodes(nodeId);
            for (UaNode child : children) {
                NodeId childId = child.getNodeId();
                if (child.getNodeClass() == NodeClass.Variable) {
                    if (matcher.match(child.getBrowseName().getName())) {
                        int n = page.moveOn();
                        // moveOn returns -1 for matches before offset (skipped), 0 inside the
                        // window (kept) and 1 once limit kept matches have been passed.
                        if (n == 0) {
                            nodes.get(2).add(new SimpleNode(child));
                        } else if (n == 1) {
                            log.info("enough");
                            // This return ends only the current level; enclosing calls keep
                            // browsing, but every later match also gets 1 from moveOn, so nothing
                            // further is added.
                            return;
                        }
                    }
                } else {
                    recursivelyBrowse(opcUaClient, childId, nodes, page, matcher);
                }
            }
        } catch (Exception e) {
            log.warn("扫点失败: nodeId={}, msg={}", nodeId, e.getMessage());
        }
    }

    //返回连接
    private OpcUaClient getClient(ConnectionSetting connectionSetting) throws Exception {
        // A cached session is reused only while it reports itself connected; otherwise a new one
        // is built and stored under the same key.
        UaClientService uaClientService = OpcDriverImpl.sessionMap.get(connectionSetting.connectionKey());
        if (uaClientService != null && uaClientService.isConnected()) {
            return uaClientService.getOpcUaClient();
        }
        SettingSinConnRead clientSetting = new SettingSinConnRead();
        Settings settings = new Settings();
        settings.setEndPointUrl(connectionSetting.getEndPointUrl());
        settings.setSecurityMode(connectionSetting.getSecurityMode());
        settings.setSecurityPolicy(connectionSetting.getSecurityPolicy());
        settings.setProviderUserName(connectionSetting.getProviderUserName());
        settings.setProviderPassword(connectionSetting.getProviderPassword());
        clientSetting.setSettings(settings);

        // Uses a fresh ClientConfig with its default values rather than the bound properties, and
        // forces replaceURL on for this session.
        final UaClientService newUaClientService = new UaClientService(clientSetting, keyStoreLoader,
            null, new ClientConfig());
        newUaClientService.replaceURL = true;
        newUaClientService.connect();
        OpcDriverImpl.sessionMap.put(connectionSetting.connectionKey(), newUaClientService);

        // Cleanup runs five minutes after creation regardless of use; the two-argument remove
        // deletes the map entry only if it still points to this instance, so a newer session
        // stored under the same key survives.
        OpcDriverImpl.executorService.schedule(new Runnable() {
            @Override
            public void run() {
                newUaClientService.cleanUp();
                OpcDriverImpl.sessionMap.remove(connectionSetting.connectionKey(), newUaClientService);
            }
        }, 5, TimeUnit.MINUTES);
        // Returns null when connect did not leave the session connected.
        return newUaClientService.isConnected() ? newUaClientService.getOpcUaClient() : null;
    }
}
