package com.dalrira.news.feed.res.mobitech;

import java.util.List;

/**
 * Document list answer of the mobitech content API.
 */
public class MobitechNews {
    private List<News> documents;

    public List<News> getDocuments() {
        return documents;
    }

    public static class News {
        private String title;
        private String description;
        private String clickUrl;
        private List<Thumbnail> thumbnails;
        private String author;
        private String originalUrl;
        private String promotedText;
        private boolean promoted;
        private String visibleUrl;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getClickUrl() {
            return clickUrl;
        }

        public List<Thumbnail> getThumbnails() {
            return thumbnails;
        }

        public String getAuthor() {
            return author;
        }

        public String getOriginalUrl() {
            return originalUrl;
        }

        public String getPromotedText() {
            return promotedText;
        }

        public boolean isPromoted() {
            return promoted;
        }

        public String getVisibleUrl() {
            return visibleUrl;
        }

        public static class Thumbnail {
            private String url;
            private String width;
            private String height;

            public String getUrl() {
                return url;
            }

            public String getWidth() {
                return width;
            }

            public String getHeight() {
                return height;
            }
        }
    }
}
