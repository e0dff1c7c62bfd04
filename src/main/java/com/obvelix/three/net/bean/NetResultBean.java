/*
 * A Gson-mapped holder whose field names match the JSON keys, so renaming a field changes the wire
 * format. Fields absent from a reply stay 0 or null, so a missing status reads as 0.
 */
package com.obvelix.three.net.bean;

/**
 * A server reply, and the result handed back to the game.
 */
public class NetResultBean {
    private int status;
    private String msg;
    /**
     * type has a setter but no getter; it reaches the game only through serialization, as does
     * name.
     */
    private int type;
    private String account;
    private String name;
    private String token;
    private String sandbox;
    private String order_sn;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSandbox() {
        return sandbox;
    }

    public String getOrder_sn() {
        return order_sn;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * The reply's data: update info in the update check, where is_force 1 marks a forced update in
     * the tests, and whatever the server returns after an order check.
     */
    public static class DataBean {
        private String url;
        private int version;
        private int is_force;

        public String getUrl() {
            return url;
        }

        public int getVersion() {
            return version;
        }

        public int getIs_force() {
            return is_force;
        }
    }
}
