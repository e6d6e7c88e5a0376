/*
 * Builds a show-or-enable rule for a module from a plist dictionary and evaluates it. The
 * constructor maps the integer "type" and "logicaloperation" values to enums. It turns each entry
 * of the "conditions" sub-dictionary into an AppearanceCondition. ConditionsFulfilled then
 * combines those conditions with AND or OR. Unknown integers leave an enum null, and a missing
 * "conditions" entry leaves the list null.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ModuleAppearance {
    public enum LogicalOperation
    {
        kAnd,
        kOr;

        /**
         * Maps 1 to kAnd and 2 to kOr; any other value, such as 0, returns null, and
         * ConditionsFulfilled then returns false.
         */
        public static LogicalOperation fromInteger(int value)
        {
            switch (value)
            {
                case 1:
                    return kAnd;
                case 2:
                    return kOr;
            }
            return null;
        }
;    }

    public enum ModuleAppearanceType
    {
        kOnlyVisibleIf,
        kOnlyEnabledIf;

        public static ModuleAppearanceType fromInteger(int value)
        {
            switch (value)
            {
                case 1:
                    return kOnlyVisibleIf;
                case 2:
                    return kOnlyEnabledIf;
            }
            return null;
        }

        /**
         * Reverses fromInteger, so kOnlyVisibleIf gives 1 and kOnlyEnabledIf gives 2; a null
         * argument throws NullPointerException at the switch.
         */
        public static int ToInteger(ModuleAppearanceType theValue)
        {
            switch (theValue)
            {
                case kOnlyEnabledIf:
                    return 2;
                case kOnlyVisibleIf:
                    return 1;
                default:
                    return 1;
            }
        }

    };
    public ModuleAppearance(XMLPropertyListConfiguration rawAppearance, CourseDocument theCourseDocument )
    {
        // Both integer keys must be present, because the Integer is unboxed to int and a missing
        // key throws NullPointerException.
        mAppearanceType = ModuleAppearanceType.fromInteger(rawAppearance.getConfigurationInteger("type"));
        mLogicalOperation = LogicalOperation.fromInteger(rawAppearance.getConfigurationInteger("logicaloperation"));

        XMLPropertyListConfiguration rawConditionsConfiguration = rawAppearance.getSubList("conditions");

        if ( rawConditionsConfiguration!= null )
        {
            conditions = new ArrayList<AppearanceCondition>( );
            Set<String> conditionsKeySet = rawConditionsConfiguration.GetKeySet();
            // Conditions are added in the key set's iteration order, which a HashMap does not fix;
            // the AND or OR result does not depend on that order.
            for (String conditionKey : conditionsKeySet) {
                XMLPropertyListConfiguration rawConditionConfiguration = rawConditionsConfiguration.getSubList(conditionKey);
                conditions.add( new AppearanceCondition(rawConditionConfiguration, theCourseDocument) );
            }

        }
    }

    /**
     * Under kAnd the result is true unless some condition fails; under kOr it is true if any
     * condition holds. A null or empty list counts as fulfilled for both, and a null operation
     * gives false. Every condition is evaluated, because neither loop stops early. Example:
     * conditions true and false give false for kAnd and true for kOr.
     */
    public Boolean ConditionsFulfilled()
    {
        Boolean theResult = false;
        if ( mLogicalOperation == LogicalOperation.kAnd )
        {
            theResult = true;
            if ( (  conditions != null ) && ( conditions.size() > 0 ) )
            {
                for ( int i = 0; i < conditions.size(); i++)
                {
                    if ( conditions.get(i).conditionFulfilled() == false )
                    {
                        theResult = false;
                    }
                }
            }
        }
        else if ( mLogicalOperation == LogicalOperation.kOr )
        {
            // Without any conditions the appearance counts as fulfilled
            theResult = true;
            if ( (  conditions != null ) && ( conditions.size() > 0 ) )
            {
                theResult = false;
                for ( int i = 0; i < conditions.size(); i++)
                {
                    if ( this.conditions.get(i).conditionFulfilled() == true )
                    {
                        theResult = true;
                    }
                }
            }
        }
        return theResult;
    }
    private ModuleAppearanceType mAppearanceType;
    private LogicalOperation mLogicalOperation;
    /**
     * Null when the plist had no "conditions" entry; ConditionsFulfilled treats null the same as
     * an empty list.
     */
    public List<AppearanceCondition> conditions;
    public ModuleAppearanceType getAppearanceType() {
        return mAppearanceType;
    }
    public void setAppearanceType(ModuleAppearanceType appearanceType) {
        this.mAppearanceType = appearanceType;
    }
    public LogicalOperation getLogicalOperation() {

        return mLogicalOperation;
    }
    public void setLogicalOperation(LogicalOperation logicalOperation) {
        this.mLogicalOperation = logicalOperation;
    }

}
