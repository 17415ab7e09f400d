/*
 * Carries a friend's profile as public fields. These are two identifiers, three flags, two
 * timestamps held as longs, a skin code, alpha, national and kana name parts with a separate set
 * of initial values, four contact-set names with update times, and three my-contact flags. Most
 * fields are paired with a public constant giving their key name. The full constructor copies
 * every argument and reduces only the face, user-info and link flags to 0 or 1. The empty
 * constructor fills the arrays with empty names and zeros.
 */
package com.minenia.linkle.api;

public class FriendBaseData {
	// 事業者CD
	public static final String F_ADDRESS_ID = "address_id";

	// minenia_id
	public String mAddressId = "";
	public String mMineniaId = "";
	// 顔フラグ
	public static final String F_FACE_FLAG = "face_flag";
	public int mFaceFlag = 0;
	// ユーザー情報変更日時--can null
	public static final String F_UINFO_CHANGE_DATE = "face_change_date";
	/**
	 * Stored as a long, and 0 both by default and after the empty constructor. The link date below
	 * follows the same pattern.
	 */
	public long mUserInfoDate = 0;
	// ユーザー情報が変更されています
	public static final String F_UINFO_NEW = "face_new";
	public int mUserInfoNew = 0;
	// 交換日時--can null
	public static final String F_LINK_DATE = "link_date";
	public long mLinkDate = 0;
	// 交換したお客様データが変更されています
	public static final String F_LINK_NEW = "link_new";
	public int mLinkNew = 0;
	// ローマ字
	public static final String F_ALPHA_FAMILY = "roma_sei";
	public static final String F_ALPHA_GIVEN = "roma_mei";
	public static final String F_ALPHA_MIDDLE = "middle_name";
	public String mAlphaFamily = "";
	public String mAlphaGiven = "";
	public String mAlphaMiddle = "";
	// 日本語
	public static final String F_NATIONAL_FAMILY = "japan_sei";
	public static final String F_NATIONAL_GIVEN = "japan_mei";
	public static final String F_NATIONAL_MADEN = "old_name";
	public String mNationalFamily = "";
	public String mNationalGiven = "";
	public String mNationalMaden = "";
	// フリガナ
	public static final String F_KANA_FAMILY = "kana_sei";
	public static final String F_KANA_GIVEN = "kana_mei";
	public String mKanaFamily = "";
	public String mKanaGiven = "";
	// リンクルスキン
	public static final String F_SKIN_CD = "linkle_skin_cd";
	public int mSkinCd = 0;

	// 初期値
	// ローマ字
	public static final String F_INI_ALPHA_FAMILY = "ini_roma_sei";
	public static final String F_INI_ALPHA_GIVEN = "ini_roma_mei";
	public static final String F_INI_ALPHA_MIDDLE = "ini_middle_name";
	public String mIniAlphaFamily = "";
	public String mIniAlphaGiven = "";
	public String mIniAlphaMiddle = "";
	// 日本語
	public static final String F_INI_NATIONAL_FAMILY = "ini_japan_sei";
	public static final String F_INI_NATIONAL_GIVEN = "ini_japan_mei";
	public static final String F_INI_NATIONAL_MADEN = "ini_old_name";
	public String mIniNationalFamily = "";
	public String mIniNationalGiven = "";
	public String mIniNationalMaden = "";
	// フリガナ
	public static final String F_INI_KANA_FAMILY = "ini_kana_sei";
	public static final String F_INI_KANA_GIVEN = "ini_kana_mei";
	public String mIniKanaFamily = "";
	public String mIniKanaGiven = "";

	// 連絡先セットネーム
	public static final String F_SET_NAME = "set_name";
	/**
	 * Four slots indexed 0 to 3. The full constructor fills slot i from contactSetName i, and the
	 * empty constructor fills every slot with "".
	 */
	public String[] mContactSetName = new String[4];
	// 連絡先セット日付
	public static final String F_SET_UPDATE = "change_date";
	/**
	 * Parallel to mContactSetName: entry i holds the update time of contact set i.
	 */
	public long[] mContactSetUpdate = new long[4];

	// 自分の連絡先を条件に表示するフラグ
	public static final String F_MY_CONTACT_SET1_FLAG = "my_contact_set1_flag";
	public static final String F_MY_CONTACT_SET2_FLAG = "my_contact_set2_flag";
	public static final String F_MY_CONTACT_SET3_FLAG = "my_contact_set3_flag";
	/**
	 * Three slots indexed 0 to 2, while the arguments and key constants are numbered 1 to 3, so
	 * myContactFlag1 lands at index 0.
	 */
	public int[] mMyContactFlag = new int [3];
	
	/**
	 * constructor
	 * 
	 * @param addressId
	 * @param mineniaId
	 * @param faceFlag
	 * @param userInfoDate
	 * @param userInfoNew
	 * @param linkDate
	 * @param linkNew
	 * @param skinCd
	 * @param alphaFamily
	 * @param alphaGiven
	 * @param alphaMiddle
	 * @param nationalFamily
	 * @param nationalGiven
	 * @param nationalMaden
	 * @param kanaFamily
	 * @param kanaGiven
	 * @param contactSetName0
	 * @param contactSetName1
	 * @param contactSetName2
	 * @param contactSetName3
	 * @param contactSetUpdate0
	 * @param contactSetUpdate1
	 * @param contactSetUpdate2
	 * @param contactSetUpdate3
	 */
	public FriendBaseData(String addressId, String mineniaId, int faceFlag,
			long userInfoDate, int userInfoNew, long linkDate, int linkNew,
			int skinCd, String alphaFamily, String alphaGiven,
			String alphaMiddle, String nationalFamily, String nationalGiven,
			String nationalMaden, String kanaFamily, String kanaGiven,
			String iniAlphaFamily, String iniAlphaGiven, String iniAlphaMiddle,
			String iniNationalFamily, String iniNationalGiven,
			String iniNationalMaden, String iniKanaFamily, String iniKanaGiven,
			String contactSetName0, String contactSetName1,
			String contactSetName2, String contactSetName3,
			long contactSetUpdate0, long contactSetUpdate1,
			long contactSetUpdate2, long contactSetUpdate3,
			int myContactFlag1, int myContactFlag2,
			int myContactFlag3) {
		// Strings are stored as given, so null arguments stay null and replace the empty-string
		// defaults of the field initializers.
		mAddressId = addressId;
		mMineniaId = mineniaId;

		// Any non-zero flag is stored as 1; for example, faceFlag 5 or -1 both become 1, and only
		// 0 stays 0. The user-info and link flags below follow the same rule.
		if (faceFlag == 0) {
			mFaceFlag = 0;
		} else {
			mFaceFlag = 1;
		}

		mUserInfoDate = userInfoDate;

		if (userInfoNew == 0) {
			mUserInfoNew = 0;
		} else {
			mUserInfoNew = 1;
		}

		mLinkDate = linkDate;

		if (linkNew == 0) {
			mLinkNew = 0;
		} else {
			mLinkNew = 1;
		}

		mSkinCd = skinCd;

		mAlphaFamily = alphaFamily;
		mAlphaGiven = alphaGiven;
		mAlphaMiddle = alphaMiddle;

		mNationalFamily = nationalFamily;
		mNationalGiven = nationalGiven;
		mNationalMaden = nationalMaden;

		mKanaFamily = kanaFamily;
		mKanaGiven = kanaGiven;

		mIniAlphaFamily = iniAlphaFamily;
		mIniAlphaGiven = iniAlphaGiven;
		mIniAlphaMiddle = iniAlphaMiddle;

		mIniNationalFamily = iniNationalFamily;
		mIniNationalGiven = iniNationalGiven;
		mIniNationalMaden = iniNationalMaden;

		mIniKanaFamily = iniKanaFamily;
		mIniKanaGiven = iniKanaGiven;

		mContactSetName[0] = contactSetName0;
		mContactSetName[1] = contactSetName1;
		mContactSetName[2] = contactSetName2;
		mContactSetName[3] = contactSetName3;

		mContactSetUpdate[0] = contactSetUpdate0;
		mContactSetUpdate[1] = contactSetUpdate1;
		mContactSetUpdate[2] = contactSetUpdate2;
		mContactSetUpdate[3] = contactSetUpdate3;

		// These flags are copied without the 0/1 reduction used for the other flags, so a value
		// such as 2 is kept as 2.
		mMyContactFlag[0] = myContactFlag1;
		mMyContactFlag[1] = myContactFlag2;
		mMyContactFlag[2] = myContactFlag3;
		
	}

	/**
	 * constructor
	 */
	public FriendBaseData() {
		// 空の初期値をセット
		mContactSetName[0] = "";
		// With the line above, these fill the String slots, which would otherwise be null. The
		// long and int arrays are already zero by Java default, and the scalar fields keep their
		// initializer values.
		mContactSetName[1] = "";
		mContactSetName[2] = "";
		mContactSetName[3] = "";

		mContactSetUpdate[0] = 0;
		mContactSetUpdate[1] = 0;
		mContactSetUpdate[2] = 0;
		mContactSetUpdate[3] = 0;
		
		mMyContactFlag[0] = 0;
		mMyContactFlag[1] = 0;
		mMyContactFlag[2] = 0;		
	}
}
