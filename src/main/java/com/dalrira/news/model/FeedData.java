/*
 * Models one item of the news feed list, which may be a news article, an ad or a refresh button.
 * It carries the display fields, image lists, lifecycle flags, an expiry check and the download
 * button state. The action methods update, open, show, close and insert pass the item to the
 * attached FeedActionListener when one exists, and all but update then set the matching flag.
 * Images enter through addImage, which keeps the combined list and the size-split lists in step.
 * Download progress arrives as integer codes through the DownloadReceiver from getDownloadReceiver
 * and leaves as a DownloadState that a subscribed view reads for its button label.
 */
package com.dalrira.news.model;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.annotations.Expose;
import com.dalrira.news.R;
import com.dalrira.news.annotation.KeepClass;
import com.dalrira.news.callback.FeedActionListener;
import com.dalrira.news.utils.JSONConverter;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.view.holder.ItemContract.DataListener;
import com.dalrira.news.view.holder.ItemContract.DataLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Desc: feed条目数据
 */
@KeepClass
public class FeedData {

    /**
     * Item kinds stored in type; the factory methods below set one of them, and isTypeAd,
     * isTypeNews and isTypeToolRefresh compare against them.
     */
    public static final int TYPE_NEWS = 1;
    public static final int TYPE_AD = 2;
    public static final int TYPE_TOOL_REFRESH = 11;

    /**
     * Download progress codes fed to DownloadReceiver.setData; DownloadState.configure turns each
     * into a button label, with 2 and 3 sharing one label and 4, 5 and 6 sharing another.
     */
    public static final int DOWNLOAD_STATE_REQUEST = 1; //去下载
    public static final int DOWNLOAD_STATE_START = 2; //下载
    public static final int DOWNLOAD_STATE_DOWNLOADING = 3; //下载中
    public static final int DOWNLOAD_STATE_DOWNLOAD_SUCCESS = 4; //点击安装
    public static final int DOWNLOAD_STATE_INSTALL_REQUEST = 5; //点击安装
    public static final int DOWNLOAD_STATE_INSTALLING = 6; //安装中
    public static final int DOWNLOAD_STATE_INSTALLED = 7; //点击打开

    /**
     * Status codes held in status; setStatus accepts any int, and nothing in this class checks it
     * against them.
     */
    public static final int STATUS_UNINITIALIZED = 0;
    public static final int STATUS_AVAILABLE = 1;
    public static final int STATUS_LOADING = 2;
    public static final int STATUS_OCCUPIED = 3;
    public static final int STATUS_FAILED = 4;

    /**
     * Holds every image of the item in imageList, plus the same objects split by size into
     * bigImageList and smallImageList. addImage fills the lists together, while each setter
     * replaces one list without touching the others. Each list must stay non-null, since getLength
     * and addImage call methods on them.
     */
    @KeepClass
    public static class ImageSet {

        @Expose
        private List<Image> imageList = new ArrayList<>();
        @Expose
        private List<Image> bigImageList = new ArrayList<>();
        @Expose
        private List<Image> smallImageList = new ArrayList<>();

        /**
         * Counts every image whatever its size, because it reads imageList rather than the split
         * lists.
         */
        public int getLength() {
            return imageList.size();
        }

        public List<Image> getBigImageList() {
            return bigImageList;
        }

        public ImageSet setBigImageList(List<Image> bigImageList) {
            this.bigImageList = bigImageList;
            return this;
        }

        public List<Image> getImageList() {
            return imageList;
        }

        public ImageSet setImageList(List<Image> imageList) {
            this.imageList = imageList;
            return this;
        }

        public List<Image> getSmallImageList() {
            return smallImageList;
        }

        public ImageSet setSmallImageList(List<Image> smallImageList) {
            this.smallImageList = smallImageList;
            return this;
        }
    }

    @KeepClass
    public static class Image {

        public static final int BIG = 1;
        public static final int SMALL = 0;
        private String src;
        private int width;
        private int height;
        /**
         * Defaults to SMALL, so an image whose size is never set lands in smallImageList when
         * added; a value other than BIG or SMALL, such as 2, goes only into the combined list.
         */
        private int size = SMALL;

        public Image(String src) {
            this.src = src;
        }

        public int getHeight() {
            return height;
        }

        public Image setHeight(int height) {
            this.height = height;
            return this;
        }

        public String getSrc() {
            return src;
        }

        public Image setSrc(String src) {
            this.src = src;
            return this;
        }

        public int getWidth() {
            return width;
        }

        public Image setWidth(int width) {
            this.width = width;
            return this;
        }

        public int getSize() {
            return size;
        }

        public Image setSize(int size) {
            this.size = size;
            return this;
        }
    }

    /**
     * Records where a touch went down and, once setUpX and setUpY are called, where it was
     * released; the up coordinates stay 0 until then.
     */
    public static class TouchPoint {
        float downX;
        float downY;
        float upX;
        float upY;

        public TouchPoint(float downX, float downY) {
            this.downX = downX;
            this.downY = downY;
        }

        public TouchPoint setUpX(float upX) {
            this.upX = upX;
            return this;
        }

        public TouchPoint setUpY(float upY) {
            this.upY = upY;
            return this;
        }

        public float getDownX() {
            return downX;
        }

        public float getDownY() {
            return downY;
        }

        public float getUpX() {
            return upX;
        }

        public float getUpY() {
            return upY;
        }
    }

    /**
     * Each factory returns a fresh item with only its type set; createTs is stamped at
     * construction by its field initializer.
     */
    public static FeedData createAdData() {
        return new FeedData().setType(TYPE_AD);
    }

    public static FeedData createNewsData() {
        return new FeedData().setType(TYPE_NEWS);
    }

    public static FeedData createToolRefreshData() {
        return new FeedData().setType(TYPE_TOOL_REFRESH);
    }

    public boolean isTypeAd() {
        return type == TYPE_AD;
    }

    public boolean isTypeNews() {
        return type == TYPE_NEWS;
    }

    public boolean isTypeToolRefresh() { // 小工具刷新按钮
        return type == TYPE_TOOL_REFRESH;
    }

    @JSONConverter.KeepField
    private int status;

    public int getStatus() {
        return status;
    }

    public FeedData setStatus(int status) {
        this.status = status;
        return this;
    }

    @JSONConverter.KeepField
    private FeedActionListener mOnHandleListener;

    public FeedActionListener getOnHandleListener() {
        return mOnHandleListener;
    }

    public FeedData setOnHandleListener(FeedActionListener mOnHandleListener) {
        this.mOnHandleListener = mOnHandleListener;
        return this;
    }

    /**
     * Forwards to onAdClickWithView. Unlike the other action methods, it catches and prints any
     * exception from the listener, and it sets no flag.
     */
    public void update(Context context, View v) {
        if (mOnHandleListener != null) {
            try {
                mOnHandleListener.onAdClickWithView(context, this, v);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The opened flag is set even when no listener is attached; an exception thrown by the
     * listener propagates before setOpened runs, leaving opened false.
     */
    public void open(Context context, View view) {
        if (mOnHandleListener != null) {
            mOnHandleListener.onItemClickWithView(context, this, view);
        }
        setOpened(true);
    }

    /**
     * Reports the exposure with the adapter position the caller passes, then marks the item shown
     * whether or not a listener exists.
     */
    public void show(Context context, View view, int position) {
        if (mOnHandleListener != null) {
            mOnHandleListener.onItemExposure(context, this, view, position);
        }
        setShowed(true);
    }

    /**
     * Calls the listener's onAdClick, then sets closed; if the listener throws, closed stays
     * unchanged.
     */
    public void close(Context context) {
        if (mOnHandleListener != null) {
            mOnHandleListener.onAdClick(context, this);
        }
        setClosed(true);
    }

    /**
     * Calls the listener's onItemClick, then sets inserted, in the same order as open and close.
     */
    public void insert(Context context) {
        if (mOnHandleListener != null) {
            mOnHandleListener.onItemClick(context, this);
        }
        setInserted(true);
    }

    private String id; // feed条目id
    private String sourceId; // 来源id
    @JSONConverter.KeepField
    private TouchPoint mEvent; // 触摸事件
    private String mOpenWay;

    private String tag;
    /**
     * Defaults to construction time; isExpired measures age from this value, so setCreateTs shifts
     * the expiry window.
     */
    private long createTs = System.currentTimeMillis(); // 创建时间
    /**
     * 172800000 ms is 2 × 24 × 3600 × 1000, that is two days.
     */
    private long expire = 172800000L; // 过期时间(ms)，默认两天
    private boolean viewed;
    private boolean saveCache = true; // 是否需要存入缓存

    public FeedData setId(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public FeedData setSourceId(String sourceId) {
        this.sourceId = sourceId;
        return this;
    }

    /**
     * True once the age reaches expire. With the default two days, an item whose createTs is
     * exactly 172800000 ms in the past already counts as expired, because the test is >=. An
     * expire of 0 makes every item expired at once, and a createTs in the future gives a negative
     * age and so false.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() - createTs >= expire;
    }

    public TouchPoint getEvent() {
        return mEvent;
    }

    public FeedData setEvent(TouchPoint event) {
        this.mEvent = event;
        return this;
    }

    public String getOpenWay() {
        return mOpenWay;
    }

    public void setOpenWay(String openWay) {
        this.mOpenWay = openWay;
    }

    public boolean isSaveCache() {
        return saveCache;
    }

    public FeedData setSaveCache(boolean saveCache) {
        this.saveCache = saveCache;
        return this;
    }

    /**************************************************** 业务字段 ****************************************************/

    @JSONConverter.KeepField
    private int position; // 当前条目在列表中的相对位置索引
    private String description; // 描述

    private String cat; // 类别
    @JSONConverter.KeepField
    private boolean hasView; // 是否有自定义View
    /**
     * Starts as an empty set, so getImageList and addImage work on a new item without setImageSet;
     * setting it to null would make both throw.
     */
    private ImageSet imageSet = new ImageSet();

    private String origin; // 文章来源

    @JSONConverter.KeepField
    private boolean fromCache; // 是否来自缓存
    private int type; // 条目类型
    private String title; // 标题
    private String url; // 链接
    private String source; // 来源
    private String dpUrl; // dp链接
    private String source2;
    private String promoteTxt; // 推广词
    private long time; // 发布时间
    private String actionTxt; // 点击文案
    private boolean videoNews; // 是否为视频新闻
    private boolean showed; // 是否已展示
    private boolean opened; // 是否已打开
    private boolean closed; // 是否已关闭
    private boolean inserted; // 是否已插入
    private String adMid; // 广告位id

    @JSONConverter.KeepField
    private View view; // 自定义View
    @JSONConverter.KeepField
    private Object extraObj; // 额外对象
    private int flag; // 特殊标识

    /**
     * Serves both sides of one item's download button. As a DataLoader of Integer it receives
     * progress codes, and as a DataListener of DownloadState it lets one view subscribe to the
     * resulting label. It keeps a single DownloadState object and reconfigures it in place on each
     * code.
     */
    public static class DownloadReceiver implements DataLoader<Integer>, DataListener<DownloadState> {

        private String actionText;
        private DownloadState state;
        private DataLoader<DownloadState> listener;

        /**
         * Private, so instances come only from getDownloadReceiver; the state starts at
         * DOWNLOAD_STATE_REQUEST, and actionText is kept for the default branch of configure.
         */
        private DownloadReceiver(String actionText) {
            this.state = new DownloadState(actionText, DOWNLOAD_STATE_REQUEST);
            this.actionText = actionText;
        }

        /**
         * Keeps only one subscriber, replacing any earlier one. It pushes the current state at
         * once, so a newly bound view shows the right label without waiting for the next code.
         */
        @Override
        public void subscribe(DataLoader<DownloadState> l) {
            listener = l;
            if (l != null) {
                l.setData(state);
            }
        }

        /**
         * Clears the subscriber whatever argument is passed.
         */
        @Override
        public void unsubscribe(DataLoader l) {
            listener = null;
        }

        @Override
        public void refresh() {
        }

        /**
         * Reconfigures the shared state with the stored action text and then notifies the
         * subscriber, if any; with no subscriber the state still changes, and the next subscribe
         * delivers it.
         */
        @Override
        public void setData(Integer integer) {
            Logger.debug("FeedData", "setDownloadState. state: %d", integer);
            if (state != null) {
                state.configure(actionText, integer);
            }
            if (listener != null) {
                listener.setData(state);
            }
        }

        @Override
        public void setCallback(DataListener callback) {

        }
    }

    /**
     * Holds the button label as either a literal text or a string resource id, never both, as
     * chosen by configure.
     */
    public static class DownloadState {
        private String displayText;
        private int displayResId;

        private DownloadState(String text, int state) {
            configure(text, state);
        }

        /**
         * Clears both fields first so a label from an earlier code cannot linger. Codes 1 to 7
         * always map to a resource even when action text exists; only other codes such as 0 or 9
         * use the text. configure("Play", 9) gives displayText "Play" and displayResId 0, while
         * configure("", 9) gives the download request resource.
         */
        public void configure(String actionT, int state) {
            this.displayText = null;
            this.displayResId = 0;
            switch (state) {
                case FeedData.DOWNLOAD_STATE_REQUEST:
                    this.displayResId = R.string.btn_download_request;
                    break;
                case FeedData.DOWNLOAD_STATE_START:
                case FeedData.DOWNLOAD_STATE_DOWNLOADING:
                    this.displayResId = R.string.btn_download_ongoing;
                    break;
                case FeedData.DOWNLOAD_STATE_DOWNLOAD_SUCCESS:
                case FeedData.DOWNLOAD_STATE_INSTALL_REQUEST:
                case FeedData.DOWNLOAD_STATE_INSTALLING:
                    this.displayResId = R.string.btn_install_request;
                    break;
                case FeedData.DOWNLOAD_STATE_INSTALLED:
                    this.displayResId = R.string.btn_open_request;
                    break;
                default:
                    if (TextUtils.isEmpty(actionT)) {
                        this.displayResId = R.string.btn_download_request;
                    } else {
                        this.displayText = actionT;
                    }
                    break;
            }
        }

        public String getDisplayText() {
            return displayText;
        }

        public int getDisplayResId() {
            return displayResId;
        }

        @Override
        public String toString() {
            return "DownloadState{" +
                    "displayStr='" + displayText + '\'' +
                    ", displayResId=" + displayResId +
                    '}';
        }
    }

    /**
     * Null until getDownloadReceiver is first called.
     */
    @JSONConverter.KeepField
    private DownloadReceiver mDownloadState;

    /**
     * Returns the same receiver object seen from its subscribe side, or null if
     * getDownloadReceiver has not run yet.
     */
    public DataListener<DownloadState> getDownloadState() {
        return mDownloadState;
    }

    /**
     * Creates the receiver lazily with the action text current at that moment; a later
     * setActionTxt does not change the text already captured.
     */
    @NonNull
    public DataLoader<Integer> getDownloadReceiver() {
        if (mDownloadState == null) {
            mDownloadState = new DownloadReceiver(getActionTxt());
        }
        return mDownloadState;
    }

    public String getDescription() {
        return description;
    }

    public FeedData setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getCat() {
        return cat;
    }

    public FeedData setCat(String cat) {
        this.cat = cat;
        return this;
    }

    public boolean isHasView() {
        return hasView;
    }

    public FeedData setHasView(boolean hasView) {
        this.hasView = hasView;
        return this;
    }

    public List<Image> getImageList() {
        return this.imageSet.getImageList();
    }

    public ImageSet getImageSet() {
        return imageSet;
    }

    public FeedData setImageSet(ImageSet imageSet) {
        this.imageSet = imageSet;
        return this;
    }

    /**
     * Always appends to the combined list first, then to bigImageList or smallImageList by size; a
     * null image throws when its size is read, after it was already added to the combined list.
     */
    public FeedData addImage(Image image) {
        this.imageSet.getImageList().add(image);
        if (image.getSize() == Image.BIG) this.imageSet.getBigImageList().add(image);
        if (image.getSize() == Image.SMALL) this.imageSet.getSmallImageList().add(image);
        return this;
    }

    public String getOrigin() {
        return origin;
    }

    public FeedData setOrigin(String origin) {
        this.origin = origin;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public FeedData setTitle(String title) {
        this.title = title;
        return this;
    }

    public int getType() {
        return type;
    }

    public FeedData setType(int type) {
        this.type = type;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public FeedData setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getDpUrl() {
        return dpUrl;
    }

    public FeedData setDpUrl(String dpUrl) {
        this.dpUrl = dpUrl;
        return this;
    }

    public View getView() {
        return view;
    }

    /**
     * Marks hasView true even when the view passed is null; setHasView(false) is the only way
     * back.
     */
    public FeedData setView(View view) {
        this.view = view;
        this.setHasView(true);
        return this;
    }

    public String getSource2() {
        return source2;
    }

    public FeedData setSource2(String source2) {
        this.source2 = source2;
        return this;
    }

    public boolean isViewed() {
        return viewed;
    }

    public FeedData setViewed(boolean viewed) {
        this.viewed = viewed;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public FeedData setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public Object getExtraObj() {
        return extraObj;
    }

    public FeedData setExtraObj(Object extraObj) {
        this.extraObj = extraObj;
        return this;
    }

    public int getPosition() {
        return position;
    }

    public FeedData setPosition(int position) {
        this.position = position;
        return this;
    }

    public int getFlag() {
        return flag;
    }

    public FeedData setFlag(int flag) {
        this.flag = flag;
        return this;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public FeedData setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
        return this;
    }

    public long getTime() {
        return time;
    }

    public FeedData setTime(long time) {
        this.time = time;
        return this;
    }

    public boolean isShowed() {
        return showed;
    }

    public FeedData setShowed(boolean showed) {
        this.showed = showed;
        return this;
    }

    public String getSource() {
        return source;
    }

    public FeedData setSource(String source) {
        this.source = source;
        return this;
    }

    public String getPromoteTxt() {
        return promoteTxt;
    }

    public FeedData setPromoteTxt(String promoteTxt) {
        this.promoteTxt = promoteTxt;
        return this;
    }

    public long getCreateTs() {
        return createTs;
    }

    public FeedData setCreateTs(long createTs) {
        this.createTs = createTs;
        return this;
    }

    public long getExpire() {
        return expire;
    }

    public FeedData setExpire(long expire) {
        this.expire = expire;
        return this;
    }

    public String getAdMid() {
        return adMid;
    }

    public FeedData setAdMid(String adMid) {
        this.adMid = adMid;
        return this;
    }

    public String getActionTxt() {
        return actionTxt;
    }

    public FeedData setActionTxt(String actionTxt) {
        this.actionTxt = actionTxt;
        return this;
    }

    public boolean isVideoNews() {
        return videoNews;
    }

    public FeedData setVideoNews(boolean videoNews) {
        this.videoNews = videoNews;
        return this;
    }

    public boolean isOpened() {
        return opened;
    }

    public FeedData setOpened(boolean opened) {
        this.opened = opened;
        return this;
    }

    public boolean isClosed() {
        return closed;
    }

    public FeedData setClosed(boolean closed) {
        this.closed = closed;
        return this;
    }

    public FeedData setInserted(boolean inserted) {
        this.inserted = inserted;
        return this;
    }

    public boolean isInserted() {
        return inserted;
    }

    private int iconRes;

    public int getIconRes() {
        return iconRes;
    }

    public FeedData setIconRes(@DrawableRes int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    @Override
    public String toString() {
        // Prints only id, tag and type, so two items with the same values look alike in logs.
        return "FeedData{" +
                "id=" + id +
                ", tag='" + tag + '\'' +
                ", type=" + type +
                '}';
    }

    public String getAdType() {
        return this.adType;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    private String adType;
}
