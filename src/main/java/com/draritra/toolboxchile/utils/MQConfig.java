/*
 * Holds message-broker and chat connection settings chosen by a fixed environment name. The
 * constructor runs initConfig, whose switch fills the host, virtual host, ports, user, password
 * and request paths for one environment. It then sets the chat destinations, prefixes and
 * heartbeat that every environment shares. Because environment is a final constant, only the "Qas"
 * branch runs; a value matching no case would leave the per-environment fields null. Values are
 * read only through getters and are never changed after construction.
 */
package com.draritra.toolboxchile.utils;

public class MQConfig {

    private String mqHost;
    private String mqChatHost;
    private String mqPort;
    private String mqPortNotifications;
    private String mqChatPort;
    private String mqVirtualHost;
    private String mqUser;
    private String mqPass;
    private String mqRequestPath;
    private String mqRequestPathLiv;
    private String mqSubscribePath;
    private String mqReturnUniquePath;
    private String mqRequestNull;
    private String mqHeartBeat;
    private String mqSubscribe;
    private String mqChatAddUser;
    private String mqChatSendMessage;
    private String wfRequestPath;
    private String meuCustRequestPath;
    private String ifazRequestPath;
    private String fdRequestPath;

    /**
     * Changing this string is the only way to pick another branch. It must match a case label
     * exactly, because a switch on a String compares with equals.
     */
    private final String environment ="Qas";

    public MQConfig() {
        initConfig();
    }

    private void initConfig() {

        // Fields not assigned in the chosen branch stay null. For example, fdRequestPath is set
        // only for "Desarrollo", and "Certificacion" leaves mqRequestPath null while setting
        // several others to empty strings.
        switch (environment) {
            case "Desarrollo":
                mqHost = "mq-dev.example";
                mqVirtualHost = "/cl";
                mqChatHost = "chat-dev.example";
                mqPort = "15674";
                mqPortNotifications = "15674";
                mqChatPort = "8090";
                mqUser = "<MQ_USER>";
                mqPass = "<MQ_PASSWORD>";
                mqRequestPath = "/exchange/appin.request";
                mqRequestPathLiv = "/exchange/livin.request";
                fdRequestPath ="/exchange/fdinfo.request";
                break;
            case "Certificacion":
                mqHost = "";
                mqVirtualHost = "";
                mqChatHost = "";
                mqPort = "";
                mqPortNotifications = "9674";
                mqChatPort = "";
                mqUser = "";
                mqPass = "";
                mqRequestPathLiv = "";
                break;
            case "Qas":
                mqHost = "mq-qa.example";
                mqVirtualHost = "/cl-qa";
                mqChatHost = "chat-qa.example";
                mqPort = "35443";
                mqPortNotifications = "35444";
                mqChatPort = "8181";
                mqUser = "<MQ_USER>";
                mqPass = "<MQ_PASSWORD>";
                mqRequestPath = "/exchange/appin.request_qas";
                mqRequestPathLiv = "/exchange/livin.request";
                break;
            case "Produccion":
                mqHost = "mq-prod.example";
                mqVirtualHost = "/cl";
                mqChatHost = "";
                mqPort = "35674";
                mqPortNotifications = "9674";
                mqChatPort = "";
                mqUser = "<MQ_PROD_USER>";
                mqPass = "<MQ_PROD_PASSWORD>";
                mqRequestPath = "/exchange/appin.request";
                mqRequestPathLiv = "/exchange/livin.request";
                break;
            default:
                break;
        }
        // These are assigned after the switch, so every environment, including the default case,
        // gets the same values.
        mqChatAddUser = "/app/chat.addUser";
        mqChatSendMessage = "/app/chat.sendMessage";
        wfRequestPath = "/exchange/wfdin.request";
        meuCustRequestPath = "/exchange/meucustin.request";
        ifazRequestPath = "/exchange/ifazin.request";
        mqSubscribe = "/topic/";
        mqReturnUniquePath = "/temp-queue/";
        mqRequestNull = "/exchange/request-null";
        mqHeartBeat = "0,0";
        mqSubscribePath = "/queue";

    }

    public String getMqHost() {
        return mqHost;
    }

    public String getMqChatHost() {
        return mqChatHost;
    }

    public String getMqChatPort() {
        return mqChatPort;
    }

    public String getMqChatAddUser() {
        return mqChatAddUser;
    }

    public String getMqChatSendMessage() {
        return mqChatSendMessage;
    }

    public String getWfRequestPath() {
        return wfRequestPath;
    }

    public String getMeuCustRequestPath() {
        return meuCustRequestPath;
    }

    public String getIfazRequestPath() {
        return ifazRequestPath;
    }

    public String getMqVirtualHost() {
        return mqVirtualHost;
    }

    public String getMqPort() {
        return mqPort;
    }

    public String getMqPortNotifications() {
        return mqPortNotifications;
    }

    public String getMqUser() {
        return mqUser;
    }

    public String getMqPass() {
        return mqPass;
    }

    public String getMqSubscribe() {
        return mqSubscribe;
    }

    public String getMqReturnUniquePath() {
        return mqReturnUniquePath;
    }

    public String getMqRequestNull() {
        return mqRequestNull;
    }

    public String getMqHeartBeat() {
        return mqHeartBeat;
    }

    public String getMqSubscribePath() {
        return mqSubscribePath;
    }

    public String getMqRequestPath() {
        // This differs per environment, unlike mqRequestPathLiv, which has the same livin path in
        // every branch that gives it a non-empty value.
        return mqRequestPath;
    }

    public String getMqRequestPathLiv() {
        return mqRequestPathLiv;
    }
    /**
     * Under the current "Qas" environment this returns null, since only the "Desarrollo" branch
     * assigns it.
     */
    public String getFdRequestPath() {
        return fdRequestPath;
    }
}
