/*
 * Collects the contents of a share to the community app: text, images, links and topics in a
 * ContentBean, plus ids and display settings. Code outside the package creates one only through
 * the static factories, because the constructors are package-private, and then fills it through
 * the setters. comment is the one factory that also sets a field, the post id.
 */
package com.landaren.sora.share.core;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * A share to the community app. The factories pick the kind of post; the setters fill it in.
 */
public class MysShareBean {

    public static class LinkBean {
        public String linkUrl;
        public String linkContent;

        LinkBean(String linkUrl, String linkContent) {
            this.linkUrl = linkUrl;
            this.linkContent = linkContent;
        }
    }

    /**
     * Image entries hold local paths and remote urls together in the order they were added, with
     * nothing marking which is which.
     */
    public static class ContentBean {
        public String text;
        public List<String> img = new ArrayList<>();
        public List<LinkBean> linkBean = new ArrayList<>();
    }

    private final String packageName;
    private final ContentBean content = new ContentBean();
    /**
     * topicIds and filterTemplates start empty and only grow; nothing in this class removes
     * entries.
     */
    private final List<String> topicIds = new ArrayList<>();
    private final List<String> filterTemplates = new ArrayList<>();
    private String title;
    private String forumId;
    private String gameId;
    private String appId;
    private String postId;
    private String instantId;
    private String displayName;
    private String[] labConfig;

    MysShareBean(String packageName) {
        this.packageName = packageName;
    }

    public static MixPostBean post(String packageName) {
        return new MixPostBean(packageName);
    }

    public static ImagePostBean imgPost(String packageName) {
        return new ImagePostBean(packageName);
    }

    /**
     * The post id is set here so the comment names the post it answers.
     */
    public static CommentBean comment(String packageName, String postId) {
        CommentBean bean = new CommentBean(packageName);
        bean.setPostId(postId);
        return bean;
    }

    public static InstantBean instant(String packageName) {
        return new InstantBean(packageName);
    }

    public static ForwardBean forward(String packageName) {
        return new ForwardBean(packageName);
    }

    public static TemplateBean template(String packageName) {
        return new TemplateBean(packageName);
    }

    /**
     * Returns the live ContentBean, so any changes the caller makes to its lists show up in this
     * share.
     */
    public ContentBean getContent() { return content; }

    public String getText() { return content.text; }

    public void setText(String text) { content.text = text; }

    /**
     * Each call adds a new link, duplicates included; the url becomes linkUrl and the title
     * becomes linkContent.
     */
    public void addLink(String url, String title) { content.linkBean.add(new LinkBean(url, title)); }

    /** A local file path; the activity is where the share starts. */
    public void addLocalImage(Activity activity, String path) { content.img.add(path); }

    public void addRemoteImage(String url) { content.img.add(url); }

    public List<String> getTopicIds() { return topicIds; }

    /**
     * Topic ids are kept in call order, and duplicates are not removed.
     */
    public void addTopic(String topicId) { topicIds.add(topicId); }

    public void addFilterTemplates(String template) { filterTemplates.add(template); }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getForumId() { return forumId; }

    public void setForumId(String forumId) { this.forumId = forumId; }

    public String getGameId() { return gameId; }

    public void setGameId(String gameId) { this.gameId = gameId; }

    public String getAppId() { return appId; }

    public void setAppId(String appId) { this.appId = appId; }

    public String getPostId() { return postId; }

    public void setPostId(String postId) { this.postId = postId; }

    public String getInstantId() { return instantId; }

    public void setInstantId(String instantId) { this.instantId = instantId; }

    /** The text the community app shows for going back to the game. */
    public void setDisPlayName(String displayName) { this.displayName = displayName; }

    /** The second community's game id, template id, event id, source and category id. */
    public void setHoyolabConfig(String gameId, String templateId, String eventId, String source, String categoryId) {
        // Each call replaces the earlier array, and the five values keep their parameter order.
        labConfig = new String[]{gameId, templateId, eventId, source, categoryId};
    }
}
