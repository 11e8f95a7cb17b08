package com.calmenia.db;

/**
 * The Class IKProductListDataInfo.
 */
public class IKProductListDataInfo {
	
	/**
	 * 产品ID
	 */
	protected String id;
	
	/**
	 *  产品名称
	 */
	protected String bookname;
	
	/**
	 * isFree
	 */
	protected String isFree;
	
	/**
	 *是否购买
	 */
	protected int isBuy;
	
	/**
	 *  产品服务商
	 */
	protected String book_provider;
	
	/**
	 * rank
	 */
	protected float rank;
	
	/**
	 * url
	 */
	protected String url;
	
	/**
	 * 发布日期
	 */
	private String publishDate;
	
	/**
	 * open方式
	 */
	protected String mType;
	
	/**
	 * 用户ID
	 */
	protected String userId;
	
	/**
	 * 收藏的时间
	 */
	protected long favorite_time;

	/**
	 * 产品描述
	 */
	private String description;

	// 产品评论
	private String commentsUrl;
	/**
	 * These fields hold the text as given. Nothing in this class parses them, and the favorite
	 * table does not store them.
	 */
	private String recentComment;
	private String totalDownloads;
	private String catalogUrl;

	/**
	 * 取消收藏的时间
	 */
	protected long favorite_delete_time;
	

	/**
	 * Gets the user id.
	 * 
	 * @return the user id
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * Sets the user id.
	 * 
	 * @param userId
	 *            the new user id
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Gets the id.
	 * 
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the id.
	 * 
	 * @param id
	 *            the new id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Gets the checks if is favorite.
	 * 
	 * @return the checks if is favorite
	 */
	public int getIsFavorite() {

		// No field backs this value. It is 0 for every instance.
		return 0;
	}

	/**
	 * Gets the book name.
	 * 
	 * @return the book name
	 */
	public String getBookName() {
		return bookname;
	}

	/**
	 * Sets the book name.
	 * 
	 * @param bookname
	 *            the new book name
	 */
	public void setBookName(String bookname) {
		this.bookname = bookname;
	}

	/**
	 * Gets the book provider.
	 * 
	 * @return the book provider
	 */
	public String getBook_Provider() {
		return book_provider;
	}

	/**
	 * Sets the book provider.
	 * 
	 * @param book_provider
	 *            the new book provider
	 */
	public void setBook_Provider(String book_provider) {
		this.book_provider = book_provider;
	}

	/**
	 * Gets the checks if is free.
	 * 
	 * @return the checks if is free
	 */
	public String getIsFree() {
		return isFree;
	}

	/**
	 * Sets the checks if is free.
	 * 
	 * @param isFree
	 *            the new checks if is free
	 */
	public void setIsFree(String isFree) {
		this.isFree = isFree;
	}

	/**
	 * 获取用户购买的情况
	 * 
	 * @return the checks if is buy
	 */
	public int getIsBuy() {
		// isBuy, publishDate, description and the comment fields are not written to the favorite
		// table. A product read back by getProduct therefore has them at their defaults, 0 or
		// null.
		return isBuy;
	}

	/**
	 *  设置用户购买的情况
	 * 
	 * @param isBuy
	 *            the new is buy
	 */
	public void setIsBuy(int isBuy) {
		this.isBuy = isBuy;
	}

	/**
	 * Gets the rank.
	 * 
	 * @return the rank
	 */
	public float getRank() {
		// A product read from the favorite table always has rank -1.0, because -1 is what gets
		// stored.
		return rank;
	}

	/**
	 * Sets the rank.
	 * 
	 * @param rank
	 *            the new rank
	 */
	public void setRank(float rank) {
		this.rank = rank;
	}

	/**
	 * Gets the url.
	 * 
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Sets the url.
	 * 
	 * @param url
	 *            the new url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * 设置上线时间
	 * 
	 */
	public void setDate(String date) {
		this.publishDate = date;
	}

	/**
	 * 获取上线时间
	 * 
	 */
	public String getDate() {
		return publishDate;
	}

	/**
	 * 设置产品描述
	 * 
	 */
	public void setDescription(String des) {
		this.description = des;
	}

	/**
	 * 获取产品描述
	 * 
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * open方式
	 */
	public String getOpenType() {
		// The open type lives in mType and is stored in the openType column.
		return mType;
	}

	/**
	 * open方式
	 */
	public void setOpenType(String type) {
		this.mType = type;
	}

	public long getProductFavoriteTime() {
		// Both times are longs with no unit enforced here. They stay 0 until set, and are stored
		// in favorite_time and favorite_delete_time as given.
		return favorite_time;
	}

	public void setProductFavoriteTime(long time) {
		this.favorite_time = time;

	}

	public long getProductFavoriteDeleteTime() {
		return favorite_delete_time;
	}

	public void setProductFavoriteDeleteTime(long time) {
		this.favorite_delete_time = time;
	}

	/**
	 * The setter and getter are spelled differently, so callers must use each name exactly as
	 * written.
	 */
	public void setTotalDownlaod(String ncount) {
		totalDownloads = ncount;
	}

	public String getTotalDownload() {
		return totalDownloads;
	}

	public void setRecentComments(String comment) {
		recentComment = comment;
	}

	public String getRecentComments() {
		return recentComment;
	}

	public void setCommentsUrl(String url) {
		commentsUrl = url;
	}

	public String getCommentsUrl() {
		return commentsUrl;
	}

	public void setCatalogUrl(String url) {
		catalogUrl = url;
	}

	public String getCatalogUrl() {
		return catalogUrl;
	}
}
