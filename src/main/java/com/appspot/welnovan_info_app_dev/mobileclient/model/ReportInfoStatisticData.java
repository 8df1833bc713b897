/*
 * Carries one statistics event as JSON, with application, welnovan and device identifiers, a
 * timestamp and a numeric type, using the same @Key field-to-member mapping and chaining setters
 * as the other report model.
 */
package com.appspot.welnovan_info_app_dev.mobileclient.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class ReportInfoStatisticData extends GenericJson {
   @Key
   private String applicationId;

   @Key
   private String welnovanId;

   @Key
   private String deviceId;

   @Key
   @JsonString
   private Long timeStamp;

   @Key
   private Integer type;

   public String getApplicationId() {
      return applicationId;
   }

   public ReportInfoStatisticData setApplicationId(String applicationId) {
      this.applicationId = applicationId;
      return this;
   }

   public String getWelnovanId() {
      return welnovanId;
   }

   public ReportInfoStatisticData setWelnovanId(String welnovanId) {
      this.welnovanId = welnovanId;
      return this;
   }

   public String getDeviceId() {
      return deviceId;
   }

   public ReportInfoStatisticData setDeviceId(String deviceId) {
      this.deviceId = deviceId;
      return this;
   }

   public Long getTimeStamp() {
      return timeStamp;
   }

   public ReportInfoStatisticData setTimeStamp(Long timeStamp) {
      this.timeStamp = timeStamp;
      return this;
   }

   public Integer getType() {
      return type;
   }

   public ReportInfoStatisticData setType(Integer type) {
      this.type = type;
      return this;
   }

   @Override
   public ReportInfoStatisticData set(String fieldName, Object value) {
      return (ReportInfoStatisticData) super.set(fieldName, value);
   }

   @Override
   public ReportInfoStatisticData clone() {
      return (ReportInfoStatisticData) super.clone();
   }
}
