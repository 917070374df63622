/*
 * Keeps one shared UserManager that loads User records through UserUtils into a list that starts
 * with three blank User entries, and answers account-index lookups against that list. The lookups
 * read whatever the list held after the last selectAllUser, selectAllUserByTvId or addUser call,
 * so a load must come first. Inserts, updates and deletes go to UserUtils without touching the
 * list.
 */
package com.valsavo.sdk.manager;

import android.content.Context;

import com.valsavo.sdk.database.UserUtils;
import com.valsavo.sdk.entity.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserManager {

    private static UserManager instance;
    private Context context;
    private UserUtils userUtil;
    private List<User> userList = new ArrayList<>();

    private UserManager(Context context) {
        this.context = context;
        userUtil = UserUtils.newInstance(context);
    }

    /**
     * The first context is kept; later calls return the existing instance.
     */
    public static UserManager newInstance(Context context) {
        if (instance == null) {
            instance = new UserManager(context);
        }
        return instance;
    }

    public List<User> getUserList() {
        return userList;
    }
    public void addUser(User user) {
        userList.add(user);
    }

    /**
     * Clears the shared list that getUserList also returns, so stored users always start at index
     * 3, after the blank entries.
     */
    public List<User> selectAllUser() {
        userList.clear();
        // three empty entries precede the stored users
        userList.add(new User());
        userList.add(new User());
        userList.add(new User());

        //add users
        userList.addAll(userUtil.findAll());
        return userList;
    }

    public List<User> selectAllUserByTvId(String tvId) {
        userList.clear();
        // three empty entries precede the stored users
        userList.add(new User());
        userList.add(new User());
        userList.add(new User());

        //add users
        userList.addAll(userUtil.findAllByTvId(tvId));
        return userList;
    }

    public void insert(User user) {
        userUtil.insert(user);
    }

    public void update(User user) {
        userUtil.update(user);
    }

    public void delete(User user) {
        userUtil.delete(user);
    }

    /**
     * Returns 0 when the first named entry with the same account index has an equal password
     * array. It returns 1 when that entry's password differs, and -1 when no named entry has the
     * index. Entries whose name is null are skipped.
     */
    public int CompareFormUserList(User user) {
        for (User luser : userList) {
            if (luser.getName() != null) {
                if (luser.getAccountIdx() == user.getAccountIdx()) {
                    if (Arrays.equals(luser.getAccountPassWD(), user.getAccountPassWD())) return 0;
                    else return 1;
                }
            }
        }
        return -1;
    }

    /**
     * Scans the list left by the last load, skipping entries with a null name.
     */
    public boolean isExistKey(int KeyIndex) {
        for (User luser : userList) {
            if (luser.getName() != null) {
                if (luser.getAccountIdx() == KeyIndex) return true;
            }
        }
        return false;
    }

    public User FindUerByKeyIndex(int KeyIndex) {
        for (User luser : userList) {
            if (luser.getName() != null) {
                if (luser.getAccountIdx() == KeyIndex) return luser;
            }
        }
        return null;
    }
}
