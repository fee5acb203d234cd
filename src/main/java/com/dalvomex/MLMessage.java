package com.dalvomex;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.Md5;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Used to store attachment and message data in ML Cloud
 * <br/>These messages are sent from end user and developer
 *
 */
@MLClassName("_IssueMessage")
public class MLMessage extends MLObject {
    /**
     * Normal text message
     */
    public String content;
    /**
     * Attachment url
     */
    public String attachment;

    /**
     * Values returned by getType().
     */
    public static final int MESSAGE_TEXT = 0;
    public static final int MESSAGE_ATTACHMENT = 1;

    /**
     * If true, this message is sent from the end user of this app, else it is a reply from the developer
     */
    public boolean fromSelf;
    public boolean isSending;

    private boolean isVolleyCached;
    private String issueId;
    private String cachedName;
    private Bitmap imageCache;
    private Date issueUpdatedAt;
    public Date createdAt;

    public boolean isVolleyCached() {
        return isVolleyCached;
    }

    public void setVolleyCached(boolean isVolleyCached) {
        this.isVolleyCached = isVolleyCached;
    }

    /**
     * Downloading messages with attachment will be stored in Device cache
     *
     * @param name the cached file name
     */
    public void setLocalCachedFileName(String name) {
        cachedName = name;
    }

    public String getLocalCachedFileName() {
        return cachedName;
    }

    public void setIssueUpdatedAt(Date date) {
        issueUpdatedAt = date;
    }

    /**
     * When an attachment URL is present the path is its MD5 hash, so the same URL always maps to
     * the same local name. Otherwise the cached name is used.
     */
    public String getLocalPath() {
        if (attachment != null) {
            return Md5.encode(attachment);
        }
        return cachedName;
    }

    /**
     * if the message data has downloaded, this will return true
     *
     * @return isCached
     */
    public boolean isCached() {
        // Looks only at the cached file name, not at the attachment URL.
        return !TextUtils.isEmpty(getLocalCachedFileName());
    }

    /**
     * Get the message type
     *
     * @return message type
     */
    public int getType() {
        // A message counts as an attachment if it has either a URL or a cached file name.
        if (attachment != null || cachedName != null) {
            return MESSAGE_ATTACHMENT;
        }
        return MESSAGE_TEXT;
    }

    public void setCachedBitmap(Bitmap bitmap) {
        this.imageCache = bitmap;
    }

    public Bitmap getCachedBitmap() {
        return imageCache;
    }

    @Override
    public String toString() {
        return "[issueId="+ issueId +", content=" + content + ", attachment=" + attachment + ", fromSelf=" + fromSelf + ", createdAt=" + createdAt + "]";
    }

    /**
     * Unwraps the messages stored in the issue into separate messages, one per text and per attachment,
     * sorted by creation time
     *
     * @param issue the issue retrieved from back end
     * @return the messages of the issue
     */
    public static List<MLMessage> convertToMessages(MLIssue issue) {
        // One stored item can produce several messages: one for its text plus one per attachment
        // URL. For example, text with 2 attachments gives 3 messages sharing the same createdAt
        // and author.
        List<Map<String, Object>> list = issue.getMessages();
        List<MLMessage> messages = new ArrayList<MLMessage>();
        if (list == null) {
            return messages;
        }
        for (Map<String, Object> item : list) {
            if (containsString(item, "content")) {
                MLMessage msg = new MLMessage();
                msg.content = (String) item.get("content");
                msg.mergeData(item);
                msg.setIssueId(issue.getObjectId());
                messages.add(msg);
            }
            if (containsList(item, "attach")) {
                List<String> attaches = (List<String>) item.get("attach");
                for (String attach : attaches) {
                    MLMessage msg = new MLMessage();
                    msg.attachment = attach;
                    msg.mergeData(item);
                    msg.setIssueId(issue.getObjectId());
                    messages.add(msg);
                }
            }
        }

        // Sorted oldest first using getCreatedAt(), which may fall back to the issue update time.
        // A pair where either date is null compares as -1.
        Collections.sort(messages, new Comparator<MLMessage>() {
            @Override
            public int compare(MLMessage message1, MLMessage message2) {
                if (message1.getCreatedAt() != null && message2.getCreatedAt() != null) {
                    return message1.getCreatedAt().compareTo(message2.getCreatedAt());
                }
                return -1;
            }
        });
        return messages;
    }

    /**
     * Copies the creation time and author type from the raw item. A userType of 0 marks the end
     * user; the value is read through its string form so both numeric and string values parse.
     * fromSelf is only ever set here, never cleared.
     */
    private void mergeData(Map<String, Object> map) {
        if (map.containsKey("createdAt")) {
            String createdAtString = (String) map.get("createdAt");
            if (createdAtString != null) {
                createdAt = MLUtils.stringToDate(createdAtString);
            }
        }
        if (map.containsKey("authorInfo")) {
            Map<String, Object> authorInfo = (Map<String, Object>) map.get("authorInfo");
            Object userType = authorInfo.get("userType");
            if (0 == Integer.parseInt(userType + "")) {
                fromSelf = true;
            }
        }
    }

    private static boolean containsString(Map<String, Object> map, String key) {
        // Rejects a missing key, null, the JSONObject.NULL placeholder and empty strings. The
        // value is cast to String.
        return map.containsKey(key) && map.get(key) != null && map.get(key) != JSONObject.NULL && !TextUtils.isEmpty((String) map.get(key));
    }

    private static boolean containsList(Map<String, Object> map, String key) {
        // True only for a non-empty List; JSONObject.NULL and other types are rejected.
        return map.containsKey(key) && map.get(key) != null && map.get(key) != JSONObject.NULL && map.get(key) instanceof List && ((List) map.get(key)).size() > 0;
    }

    @Override
    public Date getCreatedAt() {
        // Resolution order is the date parsed from the item, then the object's own creation date,
        // then the issue update time. The first one found is kept in the field.
        if (createdAt != null) {
            return createdAt;
        }
        if (super.getCreatedAt() != null) {
            createdAt = super.getCreatedAt();
        }
        if (createdAt == null) {
            createdAt = issueUpdatedAt;
        }
        return createdAt;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    /**
     * get the message content
     *
     * @return content
     */
    public String getContent() {
        return content;
    }

    /**
     * get the attachment
     *
     * @return attachment
     */
    public String getAttachment() {
        return attachment;
    }

    public String getIssueId() {
        return issueId;
    }
}
