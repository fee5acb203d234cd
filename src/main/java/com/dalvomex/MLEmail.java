/*
 * Holds a template email request, made up of a template name, an optional locale, a sender, a
 * recipient set and three argument maps, and turns it into JSON with toObjectForSaving. The app
 * id, template name and locale go at the top level. The sender, recipients and argument maps are
 * nested under a provider object. Each JSONException is rethrown as the exception built by
 * MLExceptionHandler.encodeJsonError, tagged with the key being written.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLExceptionHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *   控制模版邮件的内容
 */
public class MLEmail {

  private static final String KEY_APP_ID = "appId";
  private static final String KEY_TEMPLATE_NAME = "templateName";
  private static final String KEY_LOCALE = "locale";
  private static final String KEY_FROM = "from";
  private static final String KEY_TO = "to";
  private static final String KEY_SUBJECT_ARGS = "subjectArgs";
  private static final String KEY_TEXT_ARGS = "textArgs";
  private static final String KEY_HTML_ARGS = "htmlArgs";

  private String templateName;
  private String locale;
  private String from;
  /**
   * The recipients are a set, so adding the same address twice keeps one copy; the maps start
   * empty so the put methods work before any setter is called.
   */
  private Set<String> toSet = new HashSet<>();
  private Map<String, Object> subjectArgs = new HashMap<>();
  private Map<String, Object> textArgs = new HashMap<>();
  private Map<String, Object> htmlArgs = new HashMap<>();

    /**
     *  转成 json 格式
     */
  JSONObject toObjectForSaving() {
    JSONObject jsonObject = new JSONObject();
    try {
      // The app id is read from DalvoMex each time the body is built, not stored in the email.
      jsonObject.put(KEY_APP_ID, DalvoMex.getApplicationId());
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError(KEY_APP_ID, e);
    }

    try {
      // JSONObject.put with a null value removes the key, so a null template name leaves
      // templateName out of the body.
      jsonObject.put(KEY_TEMPLATE_NAME,templateName);
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError(KEY_TEMPLATE_NAME, e);
    }

    // The locale key is left out when locale is null or empty.
    if(!TextUtils.isEmpty(locale)) {
      try {
        jsonObject.put(KEY_LOCALE, locale);
      } catch (JSONException e) {
        throw MLExceptionHandler.encodeJsonError(KEY_LOCALE, e);
      }
    }

    JSONObject provider = new JSONObject();
        try {
      // A null sender likewise leaves from out of provider, because put with null removes the key.
      provider.put(KEY_FROM,from);
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError(KEY_FROM, e);
    }

    try {
      JSONArray array = new JSONArray();
      // Recipients go into the array in the set's iteration order, and an empty set still sends an
      // empty to array.
      for (String str: toSet) {
        array.put(str);
      }
      provider.put(KEY_TO, array);
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError(KEY_TO, e);
    }

    if(!TextUtils.isEmpty(KEY_SUBJECT_ARGS)) {
      try {
        // Each argument map passes through MLEncoder with NoObjectsEncodingStrategy before it is
        // stored under provider.
        provider.put(KEY_SUBJECT_ARGS, MLEncoder.encode(subjectArgs,
                                     NoObjectsEncodingStrategy.getInstance()));
      } catch (JSONException e) {
        throw MLExceptionHandler.encodeJsonError(KEY_SUBJECT_ARGS, e);
      }
    }

    if(!TextUtils.isEmpty(KEY_TEXT_ARGS)) {
      try {
        provider.put(KEY_TEXT_ARGS, MLEncoder.encode(textArgs,
                                     NoObjectsEncodingStrategy.getInstance()));
      } catch (JSONException e) {
        throw MLExceptionHandler.encodeJsonError(KEY_TEXT_ARGS, e);
      }
    }

    if(!TextUtils.isEmpty(KEY_HTML_ARGS)) {
      try {
        provider.put(KEY_HTML_ARGS, MLEncoder.encode(htmlArgs,
                                     NoObjectsEncodingStrategy.getInstance()));
      } catch (JSONException e) {
        throw MLExceptionHandler.encodeJsonError(KEY_HTML_ARGS, e);
      }
    }

    try {
      // provider is attached only after all its keys have been filled.
      jsonObject.put("provider", provider);
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError("provider", e);
    }

    return  jsonObject;
  }

  /**
   * 模版名称
     */
  public String getTemplateName() {
    return templateName;
  }

    /**
     * 模版名称
     */
  public void setTemplateName(String templateName) {
    this.templateName = templateName;
  }

    /**
     * 语言
     */
  public String getLocale() {
    return locale;
  }

    /**
     * 语言
     */
  public void setLocale(String locale) {
    this.locale = locale;
  }

    /**
     * 发件人
     */
  public String getFrom() {
    return from;
  }

    /**
     * 发件人
     */
  public void setFrom(String from) {
    this.from = from;
  }

    /**
     * 收件人
     */
  public Set<String> getTos() {
    // Returns the live set, so changes made through it show up in the next toObjectForSaving.
    return toSet;
  }

    /**
     * 收件人
     */
  public void setTos(Set<String> tos) {
    // Keeps the caller's set itself, so later addTo calls change that set; a null set makes addTo
    // throw NullPointerException.
    toSet = tos;
  }

    /**
     * 添加收件人
     */
  public void addTo(String to) {
    toSet.add(to);
  }

    /**
     * 邮件主题参数
     */
  public Map<String, Object> getSubjectArgs() {
    return subjectArgs;
  }

    /**
     * 邮件主题参数
     */
  public void setSubjectArgs(Map<String, Object> subjectArgs) {
    // Keeps the caller's map as is, so putSubjectArgs then writes into it; the same holds for the
    // text and html setters.
    this.subjectArgs = subjectArgs;
  }

    /**
     * 添加邮件邮件主题参数
     */
  public void putSubjectArgs(String key, Object value) {
    this.subjectArgs.put(key, value);
  }

    /**
     * 邮件内容参数
     */
  public Map<String, Object> getTextArgs() {
    return textArgs;
  }

    /**
     * 邮件内容参数
     */
  public void setTextArgs(Map<String, Object> textArgs) {
    this.textArgs = textArgs;
  }

    /**
     * 添加邮件内容参数
     */
  public void putTextArgs(String key, Object value) {
    textArgs.put(key, value);
  }

    /**
     * 邮件html内容参数
     */
  public Map<String, Object> getHtmlArgs() {
    return htmlArgs;
  }

    /**
     * 邮件html 内容参数
     */
  public void setHtmlArgs(Map<String, Object> htmlArgs) {
    this.htmlArgs = htmlArgs;
  }

    /**
     * 添加邮件 html 内容参数
     */
  public void putHtmlArgs(String key, Object value) {
    htmlArgs.put(key, value);
  }
}
