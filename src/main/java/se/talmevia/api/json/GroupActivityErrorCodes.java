/*
 * Maps each numeric error code of the group-activity service to the Android string resource shown
 * for it, and getResourceId hands out that resource id. Several codes share one message: 1006,
 * 1010 and 1018 all use cannotBookNoFreeSlots, and 1008 and 1024 both use cannotBook.
 */
package se.talmevia.api.json;

import se.talmevia.f24s.R;

public enum GroupActivityErrorCodes {
	ERROR1000(R.string.unknownError),
	ERROR1001(R.string.suspendedNotAllowedToBook),
	ERROR1002(R.string.notAllowedToBookDueToNoshows),
	ERROR1003(R.string.unpayedInvoiceNotAllowedToBook),
	ERROR1004(R.string.isNotAllowedToBook),
	ERROR1005(R.string.passCancelledNotAllowedToBook),
	ERROR1006(R.string.cannotBookNoFreeSlots),
	ERROR1007(R.string.bookingClashes),
	ERROR1008(R.string.cannotBook),
	ERROR1009(R.string.cannotBookDebookWaitinglist),
	ERROR1010(R.string.cannotBookNoFreeSlots),
	ERROR1014(R.string.debookErrorOnlyOwn),
	ERROR1016(R.string.debookErrorTooClose),
	ERROR1018(R.string.cannotBookNoFreeSlots),
	ERROR1019(R.string.alreadyOnWaitingList),
	ERROR1020(R.string.alreadyBooked),
	ERROR1021(R.string.tooLateToBookWaitingList),
	ERROR1022(R.string.waitinglistBookingClashes),
	ERROR1023(R.string.previousWaitingOverlaps),
	ERROR1024(R.string.cannotBook),
	ERROR1025(R.string.cannotDeleteWithPrintedTicket),
	ERROR1026(R.string.cannotBookWaitinglistWhenOrdinaryLeft),
	ERROR1028(R.string.needToAcceptBookingTerms),
	ERROR1101(R.string.notOkToBook);
	
	/**
	 * Resource id from R.string, fixed per constant; pass it to Context.getString to get the
	 * message in the current locale.
	 */
	private final int resourceId;
	private GroupActivityErrorCodes(int resource)  {
		resourceId = resource;
	}
	
	public int getResourceId() {
		return resourceId;
	}
}
