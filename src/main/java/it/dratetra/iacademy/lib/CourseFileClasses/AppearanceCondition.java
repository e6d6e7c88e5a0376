/*
 * Decides whether some course content should appear by comparing a module's current user state
 * with a required state read from configuration. The module is found by its caption through the
 * course data, and its state comes from the user data of the same CourseDocument. The constructor
 * builds only the module has-state form of the condition.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

import it.dratetra.iacademy.lib.UserData;
import it.dratetra.iacademy.lib.Utilities;

public class AppearanceCondition {
	public enum ObjectType { kModule }
	public enum ConditionOperation { kHasState }

	ObjectType objectType;
	String objectName;
	ConditionOperation operation;
	UserData.ModuleState moduleState;
	String value;

	private CourseDocument mCourseDocument;
	
	public AppearanceCondition(XMLPropertyListConfiguration configNode, CourseDocument courseDocument) {
		mCourseDocument = courseDocument;
		objectType = ObjectType.kModule;
		objectName = configNode.getConfiguration("objectname");
		operation = ConditionOperation.kHasState;
		value = configNode.getConfiguration("value");
		// The required state is parsed from the raw "value" text, which is also kept as it is in
		// the value field.
		moduleState =	UserData.ModuleState.fromString(value);
	}

	public Boolean conditionFulfilled() {
		Boolean fulfilled = false;
		if (objectType == ObjectType.kModule && operation == ConditionOperation.kHasState) {
			// If no module id is found for the caption (null, empty or blank), the condition stays
			// unfulfilled.
			String id = mCourseDocument.getCourseData().GetModuleIdByCaption(objectName);
			if (Utilities.isNotNullNotEmptyNotWhiteSpace(id))
			{
				UserData.ModuleState currentState = mCourseDocument.getUserData().GetModuleStateForId(id);
				int currentRank = UserData.ModuleState.ToIntegerComparable(currentState);
				// The check passes when the current rank is at least the rank of the required
				// state; a required state at or below the current one is fulfilled.
				if (currentRank >= UserData.ModuleState.ToInteger(moduleState))
					fulfilled = true;
			}
		}
		return fulfilled;
	}
}
