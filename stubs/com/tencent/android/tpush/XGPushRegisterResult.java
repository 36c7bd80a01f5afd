package com.tencent.android.tpush;

/** Stand-in: the result of a registration, as the app's receiver reads it. */
public class XGPushRegisterResult {

    /**
     * Nothing sets these fields, so every getter gives null or zero, unlike the real result.
     */
    private String token;
    private long accessId;
    private String account;
    private int pushChannel;
    private int ticketType;
    private String ticket;

    public String getToken() {
        return token;
    }

    public long getAccessId() {
        return accessId;
    }

    public String getAccount() {
        return account;
    }

    public int getPushChannel() {
        return pushChannel;
    }

    public int getTicketType() {
        return ticketType;
    }

    public String getTicket() {
        return ticket;
    }
}
