/*
 * Holds one report about an info point as a JSON object for the google-api-client JSON layer. Each
 * @Key field is read from and written to the JSON member of the same name. Each setter returns the
 * same object, so a caller can fill it in one chained expression. Members the class does not
 * declare are kept by GenericJson rather than dropped on parsing.
 */
package com.appspot.welnovan_info_app_dev.mobileclient.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class ReportInfoPointData extends GenericJson {
   @Key
   private String applicationId;

   @Key
   private String infoPointId;

   @Key
   private String infoPointName;

   @Key
   private String infoPointPreviewUrl;

   @Key
   @JsonString
   private Long infoProviderId;

   @Key
   private String messageText;

   @Key
   private String outputInfoAudioFileUrl;

   @Key
   private String outputInfoLanguageCode;

   @Key
   private String outputInfoTextToSpeech;

   @Key
   private String outputInfoTitle;

   @Key
   private String outputInfoType;

   @Key
   private String outputInfoUrl;

   @Key
   private String senderEmail;

   @Key
   private String senderName;

   /**
    * Uses the same quoted-string encoding as infoProviderId; this class fixes no unit or epoch for
    * the value.
    */
   @Key
   @JsonString
   private Long timeStamp;

   public String getApplicationId() {
      return applicationId;
   }

   /**
    * Returns this so calls chain, e.g. new
    * ReportInfoPointData().setApplicationId(a).setInfoPointId(b); passing null leaves the member
    * out of the next serialization.
    */
   public ReportInfoPointData setApplicationId(String applicationId) {
      this.applicationId = applicationId;
      return this;
   }

   public String getInfoPointId() {
      return infoPointId;
   }

   public ReportInfoPointData setInfoPointId(String infoPointId) {
      this.infoPointId = infoPointId;
      return this;
   }

   public String getInfoPointName() {
      return infoPointName;
   }

   public ReportInfoPointData setInfoPointName(String infoPointName) {
      this.infoPointName = infoPointName;
      return this;
   }

   public String getInfoPointPreviewUrl() {
      return infoPointPreviewUrl;
   }

   public ReportInfoPointData setInfoPointPreviewUrl(String infoPointPreviewUrl) {
      this.infoPointPreviewUrl = infoPointPreviewUrl;
      return this;
   }

   public Long getInfoProviderId() {
      return infoProviderId;
   }

   /**
    * The value is boxed, so null means absent and differs from 0L, which would be written as "0".
    */
   public ReportInfoPointData setInfoProviderId(Long infoProviderId) {
      this.infoProviderId = infoProviderId;
      return this;
   }

   public String getMessageText() {
      return messageText;
   }

   public ReportInfoPointData setMessageText(String messageText) {
      this.messageText = messageText;
      return this;
   }

   public String getOutputInfoAudioFileUrl() {
      return outputInfoAudioFileUrl;
   }

   public ReportInfoPointData setOutputInfoAudioFileUrl(String outputInfoAudioFileUrl) {
      this.outputInfoAudioFileUrl = outputInfoAudioFileUrl;
      return this;
   }

   public String getOutputInfoLanguageCode() {
      return outputInfoLanguageCode;
   }

   public ReportInfoPointData setOutputInfoLanguageCode(String outputInfoLanguageCode) {
      this.outputInfoLanguageCode = outputInfoLanguageCode;
      return this;
   }

   public String getOutputInfoTextToSpeech() {
      return outputInfoTextToSpeech;
   }

   public ReportInfoPointData setOutputInfoTextToSpeech(String outputInfoTextToSpeech) {
      this.outputInfoTextToSpeech = outputInfoTextToSpeech;
      return this;
   }

   public String getOutputInfoTitle() {
      return outputInfoTitle;
   }

   public ReportInfoPointData setOutputInfoTitle(String outputInfoTitle) {
      this.outputInfoTitle = outputInfoTitle;
      return this;
   }

   public String getOutputInfoType() {
      return outputInfoType;
   }

   public ReportInfoPointData setOutputInfoType(String outputInfoType) {
      this.outputInfoType = outputInfoType;
      return this;
   }

   public String getOutputInfoUrl() {
      return outputInfoUrl;
   }

   public ReportInfoPointData setOutputInfoUrl(String outputInfoUrl) {
      this.outputInfoUrl = outputInfoUrl;
      return this;
   }

   public String getSenderEmail() {
      return senderEmail;
   }

   public ReportInfoPointData setSenderEmail(String senderEmail) {
      this.senderEmail = senderEmail;
      return this;
   }

   public String getSenderName() {
      return senderName;
   }

   public ReportInfoPointData setSenderName(String senderName) {
      this.senderName = senderName;
      return this;
   }

   public Long getTimeStamp() {
      return timeStamp;
   }

   public ReportInfoPointData setTimeStamp(Long timeStamp) {
      this.timeStamp = timeStamp;
      return this;
   }

   @Override
   public ReportInfoPointData set(String fieldName, Object value) {
      return (ReportInfoPointData) super.set(fieldName, value);
   }

   @Override
   public ReportInfoPointData clone() {
      // Narrows GenericJson's copy to this type; the cast holds because super.clone() yields an
      // object of the runtime class.
      return (ReportInfoPointData) super.clone();
   }
}
