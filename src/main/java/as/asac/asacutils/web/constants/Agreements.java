/*
 * String keys for the column or field names used elsewhere in the program, kept in three forms:
 * named constants, an ordered array of those constants, and an enum whose constant names match
 * them. The array and the enum list the same 25 entries in the same order, so they must be changed
 * together.
 */
package as.asac.asacutils.web.constants;

public interface Agreements {
	String MASTERCOLUMN="MasterColumn";
	String ARTICLEID="ArticleId";
	String TITLE="Title";
	String DESCRIPTION="Description";
	String PRIORITY="Priority";
	String CREATEDATE="CreateDate";
	String MODIFIEDDATE="ModifiedDate";
	String DISPLAYDATE="DisplayDate";
	String EXPIRATIONDATE="ExpirationDate";
	String PAGEICON="PageIcon";
	String PAGEPLID="PagePlid";
	String VISIBLE="Visible";
	String CONTENT="Content";
	String CATEGORIES="Categories";
	String TAGS="Tags";
	String ICON="Icon";
	String SCREENNAME="ScreenName";
	String ASSETLINK="AssetLink";
	String URLTITLE="UrlTitle";
	String FRIENDLYURL="FriendlyUrl";
	String NAME="Name";
	String PRIVATELAYOUT="PrivateLayout";
	String IMAGE="Image";
	String BACKGROUND="Background";
	String TYPE="Type";


	/**
	 * The order here differs from the declaration order above (VISIBLE comes before PAGEICON, and
	 * PAGEPLID after SCREENNAME). It matches the enum, so
	 * agreements[AgreementsEnum.VISIBLE.ordinal()], at index 9, is "Visible".
	 */
	public static final String[] agreements = { MASTERCOLUMN, ARTICLEID, TITLE, DESCRIPTION, PRIORITY, CREATEDATE, MODIFIEDDATE, DISPLAYDATE, EXPIRATIONDATE, VISIBLE, PAGEICON, CONTENT, CATEGORIES, TAGS, ICON, SCREENNAME, PAGEPLID, ASSETLINK, URLTITLE, FRIENDLYURL, NAME, PRIVATELAYOUT, IMAGE, BACKGROUND, TYPE };

	/**
	 * The enum's ordinals line up with the indexes of agreements. Adding, removing or reordering a
	 * constant here without the same change to the array breaks that mapping.
	 */
	public enum AgreementsEnum {
		MASTERCOLUMN,
		ARTICLEID,
		TITLE,
		DESCRIPTION,
		PRIORITY,
		CREATEDATE,
		MODIFIEDDATE,
		DISPLAYDATE,
		EXPIRATIONDATE,
		VISIBLE,
		PAGEICON,
		CONTENT,
		CATEGORIES,
		TAGS,
		ICON,
		SCREENNAME,
		PAGEPLID,
		ASSETLINK,
		URLTITLE,
		FRIENDLYURL,
		NAME,
		PRIVATELAYOUT,
		IMAGE,
		BACKGROUND,
		TYPE
	}
}
