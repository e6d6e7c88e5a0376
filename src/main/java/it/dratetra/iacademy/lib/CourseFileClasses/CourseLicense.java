/*
 * Reads a course license from a property list: course id, license type, build id and validity
 * dates.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

import it.dratetra.iacademy.lib.Globals;

import java.util.Date;
import java.util.UUID;

public class CourseLicense {

    public UUID mCid;
    public UUID mBid;

    public String mCidString;
    public String mBidString;

	public String mLicenceType;
    public Date mValidFrom;
    public Date mValidTo;

	public CourseLicense(XMLPropertyListConfiguration plistConfig){
        mCidString = plistConfig.getConfiguration("courseid");
		// A missing or malformed courseid makes UUID.fromString throw.
		mCid = UUID.fromString(mCidString);
		mLicenceType = plistConfig.getConfiguration("licensetype");
		// Without a build id, the course id serves as the build id.
		if (plistConfig.getConfiguration("buildid")!=null){
			mBidString = plistConfig.getConfiguration("buildid");
			mBid = UUID.fromString(mBidString);
		} else {
			mBidString = mCidString;
			mBid = mCid;
		}
        // A parse failure leaves any date not yet parsed null, so a bad valid_from leaves valid_to
        // unset too.
        try {
            mValidFrom = Globals.xmlDateformat.parse(plistConfig.getConfiguration("valid_from"));
            mValidTo =  Globals.xmlDateformat.parse(plistConfig.getConfiguration("valid_to"));

        }
        catch (Exception e) {
        }
	}

}
