/*
 * Uniform body for the controller's responses: successResponse sets msg to ok with the payload,
 * while failedResponse carries the error text with null data.
 */
package iot.tmis.top.controllers;

public class TagResponse {

    private final String msg;
    private final Object data;

    public TagResponse(String msg, Object data) {
        this.msg = msg;
        this.data = data;
    }

    public static TagResponse failedResponse(String msg) {
        return new TagResponse(msg, null);
    }

    public static TagResponse successResponse(Object data) {
        return new TagResponse("ok", data);
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
