/*
 * Receives TPNS push events and converts each one into a fastjson JSONObject tagged with a type
 * field. Shown notifications and text messages go to PushState's receive listener, or are parked
 * in pendingReceived when none is set. Clicked notifications go to the open listener or to
 * PushState.keepClick. The remaining callbacks build payloads of the same shape from their error
 * code and argument.
 */
package com.tx.tpns;

import a.c.a.PushState;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

/**
 * TPNS 推送消息回调广播
 */
public class MessageReceiver extends XGPushBaseReceiver {

    // 通知展示
    @Override
    public void onNotificationShowedResult(Context context, XGPushShowedResult showedResult) {
        JSONObject jsonObject = new JSONObject();
        // Content, title and custom content are added only when non-null, so listeners must treat
        // them as optional; msgId is turned into a string with +"", so 42 becomes "42".
        if (showedResult.getContent() != null) {
            jsonObject.put("content", showedResult.getContent());
        }
        if (showedResult.getTitle() != null) {
            jsonObject.put("title", showedResult.getTitle());
        }
        jsonObject.put("msgId", showedResult.getMsgId() + "");
        if (showedResult.getCustomContent() != null) {
            jsonObject.put("customContent", showedResult.getCustomContent());
        }
        // channel is always added, with whatever value getPushChannel returns.
        jsonObject.put("channel", showedResult.getPushChannel());
        // The type value lets one listener tell shown notifications from text messages, since both
        // reach receiveListener.
        jsonObject.put("type", "onNotificationShowedResult");
        // 回调未注册时先把消息存起来
        if (PushState.getInstance().receiveListener != null) {
            PushState.getInstance().receiveListener.invokeAndKeepAlive(jsonObject);
        } else {
            // pendingReceived is a single field, so only the latest unsent payload is kept; a
            // second event that arrives before the listener is set replaces the first.
            PushState.getInstance().pendingReceived = jsonObject;
        }
    }


    // 通知点击
    @Override
    public void onNotificationClickedResult(Context context, XGPushClickedResult message) {
        // A null context returns before any payload is built, so the click is not reported.
        if (context == null) {
            return;
        }
        Log.d("xg.test", "onNotificationClickedResult");
        JSONObject jsonObject = new JSONObject();

        if (message.getContent() != null) {
            jsonObject.put("content", message.getContent());
        }
        if (message.getTitle() != null) {
            jsonObject.put("title", message.getTitle());
        }
        // msgId is turned into a string the same way as in shown-notification payloads.
        jsonObject.put("msgId", message.getMsgId() + "");
        if (message.getCustomContent() != null) {
            jsonObject.put("customContent", message.getCustomContent());
        }
        jsonObject.put("channel", message.getPushChannel());
        // actionType appears only in click payloads, not in shown or text-message ones.
        jsonObject.put("actionType", message.getActionType());
        jsonObject.put("type", "onNotificationClickedResult");
        if (PushState.getInstance().openListener != null) {
            PushState.getInstance().openListener.invokeAndKeepAlive(jsonObject);
        } else {
            // With no open listener the payload is handed to PushState.keepClick rather than
            // written to pendingReceived, so clicks and received messages take separate paths.
            PushState.getInstance().keepClick(jsonObject);
        }
    }


    // 注册结果
    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult registerResult) {
        if (context == null) {
            return;
        }
        String text = "";
        // An errorCode of 0 marks success; any other value is a failure code included in the text.
        if (errorCode == 0) {
            text = "注册成功，设备token为：" + registerResult.getToken();
        } else {
            text = registerResult + "注册失败，错误码：" + errorCode;
        }

        JSONObject jsonObject = new JSONObject();
        // Token, account and ticket are optional in the payload, while accessId, channel and
        // ticketType are always set.
        if (registerResult.getToken() != null) {
            jsonObject.put("token", registerResult.getToken());
        }
        jsonObject.put("accessId", registerResult.getAccessId());

        if (registerResult.getAccount() != null) {
            jsonObject.put("account", registerResult.getAccount());
        }
        jsonObject.put("channel", registerResult.getPushChannel());
        jsonObject.put("ticketType", registerResult.getTicketType());
        if (registerResult.getTicket() != null) {
            jsonObject.put("ticket", registerResult.getTicket());
        }
        jsonObject.put("errorCode", errorCode);
        jsonObject.put("type", "onRegisterResult");
    }

    // 取消 token 回调
    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        // Like the other callbacks above, a null context ends the call with nothing built.
        if (context == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("errorCode", errorCode);
        jsonObject.put("type", "onUnregisterResult");
    }

    // 设置 tag 回调
    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("errorCode", errorCode);
        // tagName is stored as given.
        jsonObject.put("tagName", tagName);
        jsonObject.put("type", "onSetTagResult");
    }

    // 删除 tag 回调
    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("errorCode", errorCode);
        jsonObject.put("tagName", tagName);
        jsonObject.put("type", "onDeleteTagResult");
    }


    // 查询 tags 的结果回调
    @Override
    public void onQueryTagsResult(Context context, int errorCode, String tags, String msg) {
    }


    //推送回调
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        //获取自定义key-value
        JSONObject jsonObject = new JSONObject();
        // Text-message payloads carry no msgId, unlike notification payloads.
        if (message.getContent() != null) {
            jsonObject.put("content", message.getContent());
        }
        if (message.getTitle() != null) {
            jsonObject.put("title", message.getTitle());
        }
        if (message.getCustomContent() != null) {
            jsonObject.put("customContent", message.getCustomContent());
        }

        jsonObject.put("channel", message.getPushChannel());
        jsonObject.put("type", "onTextMessage");
        // 回调未注册时先把消息存起来
        if (PushState.getInstance().receiveListener != null) {
            PushState.getInstance().receiveListener.invokeAndKeepAlive(jsonObject);
        } else {
            // This shares pendingReceived with shown notifications, so a text message can replace
            // a pending notification payload and vice versa.
            PushState.getInstance().pendingReceived = jsonObject;
        }
    }

    // 设置账号
    @Override
    public void onSetAccountResult(Context context, int errorCode, String account) {
        // Account callbacks skip the null-context check and build the payload directly.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("errorCode", errorCode);
        jsonObject.put("account", account);
        jsonObject.put("type", "onSetAccountResult");
    }

    // 删除账号
    @Override
    public void onDeleteAccountResult(Context context, int errorCode, String account) {
        // Mirrors onSetAccountResult; only the type value differs.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("errorCode", errorCode);
        jsonObject.put("account", account);
        jsonObject.put("type", "onDeleteAccountResult");
    }

    // 设置自定义属性
    @Override
    public void onSetAttributeResult(Context context, int errorCode, String attributeKey) {
        // Attribute callbacks also build their payload without a context check.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("errorCode", errorCode);
        jsonObject.put("account", attributeKey);
        jsonObject.put("type", "onSetAttributeResult");
    }

    // 删除自定义属性
    @Override
    public void onDeleteAttributeResult(Context context, int errorCode, String attributeKey) {
        // Delete-attribute results mirror onSetAttributeResult with a different type value.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("errorCode", errorCode);
        jsonObject.put("account", attributeKey);
        jsonObject.put("type", "onDeleteAttributeResult");
    }
}
