package com.appspot.welnovan_info_app_dev.mobileclient.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Representing detailed information for the user
 */
public final class OutputInfoV1 extends GenericJson {

  /**
   * Url to the audio file
   */
  @Key
  private String audioFileUrl;

  /**
   * Language code of the outputInfo.
   */
  @Key
  private String languageCode;

  /**
   * Simple information text to be read aloud
   */
  @Key
  private String textToSpeech;

  /**
   * The title of the output item.
   */
  @Key
  private String title;

  /**
   * The type of the output item.
   */
  @Key
  private String type;

  /**
   * The url-string
   */
  @Key
  private String url;

  /**
   * Url to the audio file
   * @return value or {@code null} for none
   */
  public String getAudioFileUrl() {
    return audioFileUrl;
  }

  /**
   * Url to the audio file
   * @param audioFileUrl audioFileUrl or {@code null} for none
   */
  public OutputInfoV1 setAudioFileUrl(String audioFileUrl) {
    this.audioFileUrl = audioFileUrl;
    return this;
  }

  /**
   * Language code of the outputInfo.
   * @return value or {@code null} for none
   */
  public String getLanguageCode() {
    return languageCode;
  }

  /**
   * Language code of the outputInfo.
   * @param languageCode languageCode or {@code null} for none
   */
  public OutputInfoV1 setLanguageCode(String languageCode) {
    this.languageCode = languageCode;
    return this;
  }

  /**
   * Simple information text to be read aloud
   * @return value or {@code null} for none
   */
  public String getTextToSpeech() {
    return textToSpeech;
  }

  /**
   * Simple information text to be read aloud
   * @param textToSpeech textToSpeech or {@code null} for none
   */
  public OutputInfoV1 setTextToSpeech(String textToSpeech) {
    this.textToSpeech = textToSpeech;
    return this;
  }

  /**
   * The title of the output item.
   * @return value or {@code null} for none
   */
  public String getTitle() {
    return title;
  }

  /**
   * The title of the output item.
   * @param title title or {@code null} for none
   */
  public OutputInfoV1 setTitle(String title) {
    this.title = title;
    return this;
  }

  /**
   * The type of the output item.
   * @return value or {@code null} for none
   */
  public String getType() {
    return type;
  }

  /**
   * The type of the output item.
   * @param type type or {@code null} for none
   */
  public OutputInfoV1 setType(String type) {
    this.type = type;
    return this;
  }

  /**
   * The url-string
   * @return value or {@code null} for none
   */
  public String getUrl() {
    return url;
  }

  /**
   * The url-string
   * @param url url or {@code null} for none
   */
  public OutputInfoV1 setUrl(String url) {
    this.url = url;
    return this;
  }

  @Override
  public OutputInfoV1 set(String fieldName, Object value) {
    return (OutputInfoV1) super.set(fieldName, value);
  }

  @Override
  public OutputInfoV1 clone() {
    return (OutputInfoV1) super.clone();
  }

}
