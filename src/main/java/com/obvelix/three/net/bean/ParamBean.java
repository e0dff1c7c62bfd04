/*
 * The game's request, parsed from JSON by Gson: type picks the action and data carries its
 * arguments, with field names matching the keys. Any key left out stays null, 0 or 0.0, so a
 * request such as {"type":1,"data":{}} leaves every data field unset.
 */
package com.obvelix.three.net.bean;

/**
 * A request from the game: {"type":N,"data":{...}}.
 */
public class ParamBean {
    private int type;
    private DataBean data;

    public int getType() {
        return type;
    }

    public DataBean getData() {
        return data;
    }

    /**
     * One shape for all request types; each action reads only the fields it needs and the rest
     * stay unset.
     */
    public static class DataBean {
        private String sku_id;
        private String out_trade_no;
        private String name;
        private int server;
        private String level;
        private String through;
        private String coin;
        private String diamond;
        private String item_name;
        private String gourl;
        private String currency;
        /**
         * A double, so a JSON price such as 0.99 keeps its fraction.
         */
        private double price;

        public String getSku_id() {
            return sku_id;
        }

        public String getOut_trade_no() {
            return out_trade_no;
        }

        public String getName() {
            return name;
        }

        public int getServer() {
            return server;
        }

        public String getLevel() {
            return level;
        }

        public String getThrough() {
            return through;
        }

        public String getCoin() {
            return coin;
        }

        public String getDiamond() {
            return diamond;
        }

        public String getItem_name() {
            return item_name;
        }

        public String getGourl() {
            return gourl;
        }

        public String getCurrency() {
            return currency;
        }

        public double getPrice() {
            return price;
        }
    }
}
