/*
 * Gson model of one LIV workflow step, mapping snake_case JSON keys onto fields with plain getters
 * and setters. It is Serializable so LivUtil can put it into a fragment Bundle. Serializing it
 * fails if the nested CentralVirtualResponse, InfoParameter or SendPossibleAnswer objects are not
 * Serializable themselves. LivUtil picks the screen from tipoContentFormId and reads tipoContent
 * as a floor number, while ListLivAdapter shows tipoName.
 */
package com.draritra.toolboxchile.liv.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.draritra.toolboxchile.objects.central_virtual.CentralVirtualResponse;

import java.io.Serializable;
import java.util.List;

public class LivResponse implements Serializable {

    /**
     * Unlike the other ids this one is a String, so it is copied as text with no numeric parsing.
     */
    @SerializedName("id_workflow_event")
    @Expose
    private String idWorkflowEvent;
    /**
     * The numeric ids are boxed Integers that stay null when their JSON key is absent, so unboxing
     * one into an int then throws NullPointerException.
     */
    @SerializedName("id_liv")
    @Expose
    private Integer idLiv;
    @SerializedName("id_liv_detail")
    @Expose
    private Integer idLivDetail;
    @SerializedName("id_flow")
    @Expose
    private Integer idFlow;
    @SerializedName("id_header")
    @Expose
    private Integer idHeader;
    @SerializedName("tipo_id")
    @Expose
    private Integer tipoId;
    /**
     * ListLivAdapter shows this as the row label whenever a LivDetail has a response attached.
     */
    @SerializedName("tipo_name")
    @Expose
    private String tipoName;
    @SerializedName("tipo_content_type")
    @Expose
    private String tipoContentType;
    /**
     * The Boolean flags are boxed and stay null when their key is missing, so a check such as if
     * (getTipoContentImage()) throws unless null is handled first.
     */
    @SerializedName("tipo_content_image")
    @Expose
    private Boolean tipoContentImage;
    @SerializedName("tipo_content_image_mandatory")
    @Expose
    private Boolean tipoContentImageMandatory;
    @SerializedName("tipo_content_inputtext")
    @Expose
    private Boolean tipoContentInputtext;
    /**
     * A nested JSON object parsed into CentralVirtualResponse; it has to be Serializable too for
     * this response to survive Bundle serialization.
     */
    @SerializedName("tipo_content_msg")
    @Expose
    private CentralVirtualResponse tipoContentMsg;
    @SerializedName("tipo_content_inputtext_hint")
    @Expose
    private String tipoContentInputtextHint;
    /**
     * LivUtil compares this string with "100", "101", "102", "103" and "105". Any other value,
     * "104" included, falls back to the instructions screen, while null makes that comparison
     * throw.
     */
    @SerializedName("tipo_content_formid")
    @Expose
    private String tipoContentFormId;
    @SerializedName("tipo_content_formid_button")
    @Expose
    private Boolean tipoContentFormIdButton;
    /**
     * A list of nested objects that stays null when the key is absent, just like
     * sendPossibleAnswer below.
     */
    @SerializedName("tipo_content_infoparams")
    @Expose
    private List<InfoParameter> tipoContentInfoParam;
    @SerializedName("tipo_content_endok")
    @Expose
    private Boolean tipoContentEndOk;
    /**
     * For form id "102" LivUtil reads this as a floor. "1" keeps "piso 1", "5" becomes "piso 4",
     * and null or unparsable text leaves plain "piso".
     */
    @SerializedName("tipo_content")
    @Expose
    private String tipoContent;
    /**
     * The explicit null equals the field default, so a reply without this key still leaves no list
     * to iterate.
     */
    @SerializedName("send_possible_answer")
    @Expose
    private List<SendPossibleAnswer> sendPossibleAnswer = null;
    @SerializedName("send_requestType")
    @Expose
    private String sendRequestType;
    @SerializedName("send_queue")
    @Expose
    private String sendQueue;
    /**
     * Kept as raw text exactly as received; no date parsing or time zone handling happens in this
     * class.
     */
    @SerializedName("date")
    @Expose
    private String date;

    public String getIdWorkflowEvent() {
        return idWorkflowEvent;
    }

    public void setIdWorkflowEvent(String idWorkflowEvent) {
        this.idWorkflowEvent = idWorkflowEvent;
    }

    public Integer getIdLiv() {
        return idLiv;
    }

    public void setIdLiv(Integer idLiv) {
        this.idLiv = idLiv;
    }

    public Integer getIdLivDetail() {
        return idLivDetail;
    }

    public void setIdLivDetail(Integer idLivDetail) {
        this.idLivDetail = idLivDetail;
    }

    public Integer getIdFlow() {
        return idFlow;
    }

    public void setIdFlow(Integer idFlow) {
        this.idFlow = idFlow;
    }

    public Integer getIdHeader() {
        return idHeader;
    }

    public void setIdHeader(Integer idHeader) {
        this.idHeader = idHeader;
    }

    public Integer getTipoId() {
        return tipoId;
    }

    public void setTipoId(Integer tipoId) {
        this.tipoId = tipoId;
    }

    public String getTipoName() {
        return tipoName;
    }

    public void setTipoName(String tipoName) {
        this.tipoName = tipoName;
    }

    public String getTipoContentType() {
        return tipoContentType;
    }

    public void setTipoContentType(String tipoContentType) {
        this.tipoContentType = tipoContentType;
    }

    public Boolean getTipoContentImage() {
        return tipoContentImage;
    }

    public void setTipoContentImage(Boolean tipoContentImage) {
        this.tipoContentImage = tipoContentImage;
    }

    public Boolean getTipoContentImageMandatory() {
        return tipoContentImageMandatory;
    }

    public void setTipoContentImageMandatory(Boolean tipoContentImageMandatory) {
        this.tipoContentImageMandatory = tipoContentImageMandatory;
    }

    public Boolean getTipoContentInputtext() {
        return tipoContentInputtext;
    }

    public void setTipoContentInputtext(Boolean tipoContentInputtext) {
        this.tipoContentInputtext = tipoContentInputtext;
    }

    public CentralVirtualResponse getTipoContentMsg() {
        return tipoContentMsg;
    }

    public void setTipoContentMsg(CentralVirtualResponse tipoContentMsg) {
        this.tipoContentMsg = tipoContentMsg;
    }

    public String getTipoContentInputtextHint() {
        return tipoContentInputtextHint;
    }

    public void setTipoContentInputtextHint(String tipoContentInputtextHint) {
        this.tipoContentInputtextHint = tipoContentInputtextHint;
    }

    public String getTipoContentFormId() {
        return tipoContentFormId;
    }

    public void setTipoContentFormId(String tipoContentFormId) {
        this.tipoContentFormId = tipoContentFormId;
    }

    public Boolean getTipoContentFormIdButton() {
        return tipoContentFormIdButton;
    }

    public void setTipoContentFormIdButton(Boolean tipoContentFormIdButton) {
        this.tipoContentFormIdButton = tipoContentFormIdButton;
    }

    /**
     * Returns the stored list itself rather than a copy, so a caller's changes to it alter this
     * response.
     */
    public List<InfoParameter> getTipoContentInfoParam() {
        return tipoContentInfoParam;
    }

    public void setTipoContentInfoParam(List<InfoParameter> tipoContentInfoParam) {
        this.tipoContentInfoParam = tipoContentInfoParam;
    }

    public Boolean getTipoContentEndOk() {
        return tipoContentEndOk;
    }

    public void setTipoContentEndOk(Boolean tipoContentEndOk) {
        this.tipoContentEndOk = tipoContentEndOk;
    }

    public String getTipoContent() {
        return tipoContent;
    }

    public void setTipoContent(String tipoContent) {
        this.tipoContent = tipoContent;
    }

    public List<SendPossibleAnswer> getSendPossibleAnswer() {
        return sendPossibleAnswer;
    }

    public void setSendPossibleAnswer(List<SendPossibleAnswer> sendPossibleAnswer) {
        this.sendPossibleAnswer = sendPossibleAnswer;
    }

    public String getSendRequestType() {
        return sendRequestType;
    }

    public void setSendRequestType(String sendRequestType) {
        this.sendRequestType = sendRequestType;
    }

    public String getSendQueue() {
        return sendQueue;
    }

    public void setSendQueue(String sendQueue) {
        this.sendQueue = sendQueue;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Joins every field for logging, with String fields wrapped in single quotes, so a null
     * tipoName prints as tipoName='null'. Nested objects and lists print through their own
     * toString.
     */
    @Override
    public String toString() {
        return "LivResponse{" +
                "idWorkflowEvent='" + idWorkflowEvent + '\'' +
                ", idLiv=" + idLiv +
                ", idLivDetail=" + idLivDetail +
                ", idFlow=" + idFlow +
                ", idHeader=" + idHeader +
                ", tipoId=" + tipoId +
                ", tipoName='" + tipoName + '\'' +
                ", tipoContentType='" + tipoContentType + '\'' +
                ", tipoContentImage=" + tipoContentImage +
                ", tipoContentImageMandatory=" + tipoContentImageMandatory +
                ", tipoContentInputtext=" + tipoContentInputtext +
                ", tipoContentMsg=" + tipoContentMsg +
                ", tipoContentInputtextHint='" + tipoContentInputtextHint + '\'' +
                ", tipoContentFormId='" + tipoContentFormId + '\'' +
                ", tipoContentFormIdButton=" + tipoContentFormIdButton +
                ", tipoContentInfoParam=" + tipoContentInfoParam +
                ", tipoContentEndOk=" + tipoContentEndOk +
                ", tipoContent='" + tipoContent + '\'' +
                ", sendPossibleAnswer=" + sendPossibleAnswer +
                ", sendRequestType='" + sendRequestType + '\'' +
                ", sendQueue='" + sendQueue + '\'' +
                ", date='" + date + '\'' +
                '}';
    }
}
