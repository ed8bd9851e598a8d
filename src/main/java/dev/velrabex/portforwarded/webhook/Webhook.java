/*
 * Holds a target URL and a Gson JSON body, and passes both to WebhookUtils.sendWebhook whenever
 * send is called.
 */
package dev.velrabex.portforwarded.webhook;

import com.google.gson.JsonObject;

public class Webhook {
    private final String url;
    private final JsonObject requestBody;

    public Webhook(String url, JsonObject requestBody) {
        this.url = url;
        this.requestBody = requestBody;
    }

    public void send() {
        WebhookUtils.sendWebhook(url, requestBody);
    }

    public String getUrl() {
        return url;
    }

    public JsonObject getRequestBody() {
        return requestBody;
    }

}
