/*
 * Builds achievement groups from cursor rows and marks the ones the user has earned. Each group is
 * keyed by its group name, or by its identifier when there is no group name, and maps sort_order
 * to bean. Both levels are sorted in descending order. User achievements are matched by identifier
 * only against beans already added, so every add must come before addUserAchievement. getGroupList
 * orders the groups by the title of each group's representative achievement, which
 * getMostGrantedAchievement also picks.
 */
package it.dratetra.iacademy.lib.Achievements;

import it.dratetra.iacademy.lib.controller.beans.AchievementBean;
import it.dratetra.iacademy.lib.controller.beans.UserAchievementBean;
import it.dratetra.iacademy.lib.controller.provider.CursorEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class AchievementGroups {
    /**
     * Reverse order: group names iterate from highest to lowest.
     */
    SortedMap<String, SortedMap<Long, AchievementBean>> mAchivementMap = new TreeMap<>(Comparator.reverseOrder());

    public void add(CursorEntity cursorEntity) {
        AchievementBean achievementBean = new AchievementBean(cursorEntity);

        add(achievementBean);
    }

    public void add(AchievementBean bean) {

        String groupName = bean.groupname;

        // With an empty or null groupname, the identifier becomes the group key, so an ungrouped
        // achievement forms a group of one.
        if (StringUtils.isEmpty(groupName)) {
            groupName = bean.identifier;
        }

        if (!mAchivementMap.containsKey(groupName)) {
            mAchivementMap.put(groupName, new TreeMap<>(Comparator.reverseOrder()));
        }

        // Inner maps also sort in descending order. A second bean with the same sort_order in a
        // group replaces the first.
        mAchivementMap.get(groupName).put(bean.sort_order, bean);
    }

    public void addUserAchievement(CursorEntity cursorEntity) {
        UserAchievementBean userAchievementBean = new UserAchievementBean(cursorEntity);
        addUserAchievement(userAchievementBean);
    }

    /**
     * Stops at the first bean whose identifier matches. A user achievement that matches no bean is
     * ignored.
     */
    public void addUserAchievement(UserAchievementBean userAchievementBean) {
        for(String group : mAchivementMap.keySet()) {
            SortedMap<Long, AchievementBean> achievementBeanSortedMap = mAchivementMap.get(group);
            for(Long sort_order : achievementBeanSortedMap.keySet()) {
                if (achievementBeanSortedMap.get(sort_order).identifier.equals(userAchievementBean.achievement_identifier)) {
                    achievementBeanSortedMap.get(sort_order).userAchievement = userAchievementBean;
                    return;
                }
            }
        }
    }

    /**
     * Sorts entries by value in ascending order. The comparator never returns 0, so entries with
     * equal values are all kept. A tied entry goes after the existing ones, keeping the source
     * map's iteration order among ties.
     */
    static <K, V extends Comparable<? super V>> SortedSet<Map.Entry<K, V>> entriesSortedByValues(Map<K, V> map) {
        SortedSet<Map.Entry<K, V>> sortedEntries = new TreeSet<Map.Entry<K, V>>(new Comparator<Map.Entry<K, V>>() {
            @Override public int compare(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
                int res = e1.getValue().compareTo(e2.getValue());
                // never report equality so entries with equal values are all kept
                return res == 0 ? 1 : res;
            }
        });
        sortedEntries.addAll(map.entrySet());
        return sortedEntries;
    }

    /**
     * Returns group names ordered by their representative's title. For example, group "a" titled
     * "Beta" and group "b" titled "Alpha" give ["b", "a"]. Equal titles fall back to ascending
     * group name, the order of this natural-order sorter.
     */
    public List<String> getGroupList() {

        SortedMap<String, String> sorter = new TreeMap<>();
        for(String groupName : mAchivementMap.keySet()) {
            SortedMap<Long, AchievementBean> achievementBeanSortedMap = mAchivementMap.get(groupName);
            Set<Long> sortOrders = achievementBeanSortedMap.keySet();

            // With descending keys, lastKey is the lowest sort_order. This is the fallback when
            // the user holds nothing in the group.
            AchievementBean bestFit = achievementBeanSortedMap.get(achievementBeanSortedMap.lastKey());

            for(Long sort_order : sortOrders) {
                if (achievementBeanSortedMap.get(sort_order).userAchievement != null) {
                    bestFit = achievementBeanSortedMap.get(sort_order);
                    break;
                }
            }
            sorter.put(groupName, bestFit.title);
        }

        SortedSet<Map.Entry<String, String>> sorterSet = entriesSortedByValues(sorter);

        List<String> returnedList = new ArrayList<>();
        for(Map.Entry<String,String> e : sorterSet) {
            returnedList.add(e.getKey());
        }
        return returnedList;

    }

    /**
     * groupName must be a key of the map. The rule is the same as in getGroupList: the first held
     * bean in descending sort_order, else the lowest sort_order.
     */
    public AchievementBean getMostGrantedAchievement(String groupName) {

        SortedMap<Long, AchievementBean> achievementBeanSortedMap = mAchivementMap.get(groupName);
        Set<Long> sortOrders = achievementBeanSortedMap.keySet();

        AchievementBean bestFit = achievementBeanSortedMap.get(achievementBeanSortedMap.lastKey());

        for(Long sort_order : sortOrders) {
            if (achievementBeanSortedMap.get(sort_order).userAchievement != null) {
                bestFit = achievementBeanSortedMap.get(sort_order);
                break;
            }
        }

        return bestFit;
    }

    /**
     * Works like the instance method but returns the key. For example, keys 1, 2 and 3 with 1 and
     * 2 held iterate as 3, 2, 1 and return 2. With none held, it returns 1.
     */
    public static Long getMostGrantedAchievement(SortedMap<Long, AchievementBean> achievementGroup) {
        Set<Long> sortOrders = achievementGroup.keySet();

        Long bestFit = achievementGroup.lastKey();

        for(Long sort_order : sortOrders) {
            if (achievementGroup.get(sort_order).userAchievement != null) {
                bestFit = sort_order;
                break;
            }
        }

        return bestFit;
    }
}
