/*
 * Groups one friend's base profile with four contact-item lists numbered 0 to 3, the same
 * numbering as the four contact-set slots in FriendBaseData.
 */
package com.minenia.linkle.api;

import java.util.ArrayList;
import java.util.List;

public class FriendData {
	public FriendBaseData mFriendBase;
	public List<ContactData>mContactList0;
	public List<ContactData>mContactList1;
	public List<ContactData>mContactList2;
	public List<ContactData>mContactList3;

	/**
	 * constructor
	 */
	public FriendData() {
		// The no-argument constructor gives a base object from FriendBaseData's empty constructor
		// and four empty, non-null lists.
		mFriendBase = new FriendBaseData();
		mContactList0 = new ArrayList<ContactData>();
		mContactList1 = new ArrayList<ContactData>();
		mContactList2 = new ArrayList<ContactData>();
		mContactList3 = new ArrayList<ContactData>();
	}

	/**
	 * Constructor
	 * 
	 * @param friendBase
	 * @param contactList0
	 * @param contactList1
	 * @param contactList2
	 * @param contactList3
	 */
	public FriendData(FriendBaseData friendBase,
			List<ContactData> contactList0, List<ContactData> contactList1,
			List<ContactData> contactList2, List<ContactData> contactList3) {
		// References are stored as passed, not copied, so the caller's lists are shared and null
		// arguments stay null.
		mFriendBase = friendBase;
		mContactList0 = contactList0;
		mContactList1 = contactList1;
		mContactList2 = contactList2;
		mContactList3 = contactList3;
	}
}
