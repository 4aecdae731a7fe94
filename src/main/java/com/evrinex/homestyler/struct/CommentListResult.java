/*
 * Holds the comments reply after Gson fills its private fields, and also comments written on the
 * device, which are built with the CommentsBean constructor rather than parsed. A local comment
 * can be marked as an answer by passing an InReplyToBean to setInReplyTo. That bean's AuthorBeanX
 * keeps only the display name, copied from the AuthorBean of the comment being answered.
 */
package com.evrinex.homestyler.struct;

import java.util.List;

/**
 * Gson bean of the comments reply: {cnt, comments:[{id, author:{id, imageUrl, displayName}, body,
 * bodyTranslated, timestamp, inReplyTo:{author:{displayName}}}]}.
 */
public class CommentListResult {
    /**
     * The count is taken from the reply as it is, and nothing here keeps it in step with the
     * comments list, so adding a local comment to that list leaves it unchanged.
     */
    private int cnt;
    private List<CommentsBean> comments;

    public int getCnt() {
        return cnt;
    }

    public List<CommentsBean> getComments() {
        return comments;
    }

    public static class CommentsBean {
        private String id;
        private AuthorBean author;
        private String body;
        private String bodyTranslated;
        private String timestamp;
        /**
         * Stays null for a comment that answers no other, and for a local comment until
         * setInReplyTo is called.
         */
        private InReplyToBean inReplyTo;

        /**
         * A comment written here, shown before the server has it.
         */
        public CommentsBean(String name, String userId, String thumb, String body, String timestamp) {
            // A local comment gets a fresh AuthorBean, while id, bodyTranslated and inReplyTo stay
            // null, so code that shows comments must cope with a null id.
            this.author = new AuthorBean();
            this.author.displayName = name;
            this.author.id = userId;
            this.author.imageUrl = thumb;
            this.body = body;
            this.timestamp = timestamp;
        }

        public String getId() {
            return id;
        }

        public AuthorBean getAuthor() {
            return author;
        }

        public String getBody() {
            return body;
        }

        public String getBodyTranslated() {
            return bodyTranslated;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public InReplyToBean getInReplyTo() {
            return inReplyTo;
        }

        public void setInReplyTo(InReplyToBean inReplyTo) {
            this.inReplyTo = inReplyTo;
        }

        public static class AuthorBean {
            private String id;
            private String imageUrl;
            private String displayName;

            public String getId() {
                return id;
            }

            public String getImageUrl() {
                return imageUrl;
            }

            public String getDisplayName() {
                return displayName;
            }
        }

        public static class InReplyToBean {
            private AuthorBeanX author;

            public AuthorBeanX getAuthor() {
                return author;
            }

            public void setAuthor(AuthorBeanX author) {
                this.author = author;
            }

            public static class AuthorBeanX {
                private String displayName;

                /**
                 * Copies the name once, so later changes to that AuthorBean are not seen here; a
                 * null author throws NullPointerException.
                 */
                public AuthorBeanX(AuthorBean author) {
                    this.displayName = author.getDisplayName();
                }

                public String getDisplayName() {
                    return displayName;
                }
            }
        }
    }
}
