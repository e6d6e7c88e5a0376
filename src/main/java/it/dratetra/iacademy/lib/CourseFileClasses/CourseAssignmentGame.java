/*
 * Builds a token-assignment module from configuration: a title, a feedback text that defaults to
 * "SUPER!", and a list of tokens read from the "tokens" sub-list.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

import it.dratetra.iacademy.lib.Utilities;

import java.util.ArrayList;
import java.util.List;

public class CourseAssignmentGame extends CourseModule {

	public List<CourseAssignmentGameToken> Tokens;
	
	private String mTitle;
	private String mFeedBackText;


	public CourseAssignmentGame(XMLPropertyListConfiguration config,
			String moduleIdentifier, CourseDocument document) {
		super(config, moduleIdentifier, document);
		setTitle(config.getConfiguration("title"));

		setFeedBackText(config.getConfigurationDef("feedbacktext", "SUPER!"));

		Tokens = new ArrayList<CourseAssignmentGameToken>(); 
		{
			// The result of getSubList("tokens") is used without a null check, so the
			// configuration is expected to contain this sub-list.
			XMLPropertyListConfiguration tokensNode = config.getSubList("tokens");
			// Token keys are two-digit strings from "01" to "99", so j=7 gives "07". Missing keys
			// are skipped, keys outside this range are never read, and the list keeps key order.
			for (int j=1; j<100; j++) {
				String tokenID = String.format("%02d", j);
				XMLPropertyListConfiguration tokenNode = tokensNode.getSubList(tokenID);
				if (tokenNode != null) {
					CourseAssignmentGameToken token = new CourseAssignmentGameToken(tokenNode, tokenID);
					// A token without a non-blank button image is dropped.
					if (Utilities.isNotNullNotEmptyNotWhiteSpace(token.getButtonImage()))
						Tokens.add(token);
				}
			}
		}
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getFeedBackText() {
		return mFeedBackText;
	}

	public void setFeedBackText(String feedBackText) {
		mFeedBackText = feedBackText;
	}
	
}
