package com.dalrira.news.feed.res.celltick;

import java.util.List;

/**
 * Content list answer of the celltick content API.
 */
public class CelltickNews {
    private List<News> content;

    public List<News> getContent() {
        return content;
    }

    public static class News {
        private String title;
        private String summary;
        private String url;
        private Image images;
        private List<String> cats;
        private List<String> tags;

        public String getTitle() {
            return title;
        }

        public String getSummary() {
            return summary;
        }

        public String getUrl() {
            return url;
        }

        public Image getImages() {
            return images;
        }

        public List<String> getCats() {
            return cats;
        }

        public List<String> getTags() {
            return tags;
        }

        public static class Image {
            private Thumbnail mainImageThumbnail;
            private List<Additional> additionalImages;

            public Thumbnail getMainImageThumbnail() {
                return mainImageThumbnail;
            }

            public List<Additional> getAdditionalImages() {
                return additionalImages;
            }

            public static class Additional {
                private String url;
                private int width;
                private int height;

                public String getUrl() {
                    return url;
                }

                public int getWidth() {
                    return width;
                }

                public int getHeight() {
                    return height;
                }
            }

            public static class Thumbnail extends Additional {
                private String credits;

                public String getCredits() {
                    return credits;
                }
            }
        }
    }
}
