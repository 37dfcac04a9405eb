{
  "title": "OPC UA 驱动配置",
  "type": "object",
  "properties": {
    "settings": {
      "title": "连接设置",
      "type": "object",
      "properties": {
        "endPointUrl": {"title": "服务器地址", "type": "string", "default": "opc.tcp://localhost:4840"},
        "securityMode": {"title": "安全模式", "type": "string", "enum": ["None", "Sign", "Sign&Encrypt"], "default": "None"},
        "securityPolicy": {"title": "安全策略", "type": "string", "enum": ["None", "Basic128Rsa15", "Basic256", "Basic256Sha256"], "default": "None"},
        "providerUserName": {"title": "用户名", "type": "string"},
        "providerPassword": {"title": "密码", "type": "string"},
        "interval": {"title": "采集周期(秒)", "type": "number", "default": 5},
        "itemPrefix": {"title": "数据点标识前缀", "type": "string"}
      },
      "required": ["endPointUrl", "securityMode", "securityPolicy"]
    },
    "tags": {
      "title": "数据点",
      "type": "array",
      "items": {
        "type": "object",
        "properties": {
          "id": {"title": "标识", "type": "string"},
          "name": {"title": "名称", "type": "string"},
          "namespaceIndex": {"title": "命名空间", "type": "integer"},
          "identifier": {"title": "节点标识", "type": "string"},
          "idType": {"title": "标识类型", "type": "string", "enum": ["s", "i", "g", "b"], "default": "s"},
          "dataType": {"$ref": "#/definitions/dataType"},
          "rw": {"title": "可写", "type": "boolean", "default": false}
        },
        "required": ["id", "namespaceIndex", "identifier"]
      }
    },
    "commands": {
      "title": "指令",
      "type": "array",
      "items": {
        "type": "object",
        "properties": {
          "id": {"title": "标识", "type": "string"},
          "name": {"title": "名称", "type": "string"},
          "ops": {
            "title": "写入操作",
            "type": "array",
            "items": {
              "type": "object",
              "properties": {
                "namespaceIndex": {"title": "命名空间", "type": "integer"},
                "identifier": {"title": "节点标识", "type": "string"},
                "idType": {"title": "标识类型", "type": "string", "enum": ["s", "i", "g", "b"], "default": "s"},
                "dataType": {"$ref": "#/definitions/dataType"},
                "param": {"title": "参数名", "type": "string"},
                "value": {"title": "写入值"}
              },
              "required": ["namespaceIndex", "identifier", "dataType"]
            }
          }
        }
      }
    }
  },
  "definitions": {
    "dataType": {
      "title": "数据类型",
      "type": "string",
      "enum": ["Boolean", "SByte", "Int16", "Int32", "Int64", "UByte", "UInt16", "UInt32", "UInt64", "Float", "Double", "String"],
      "default": "Float"
    }
  }
}
