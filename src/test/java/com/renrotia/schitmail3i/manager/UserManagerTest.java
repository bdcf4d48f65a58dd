/*
 * Checks UserManager's account storage through managers built on the Robolectric application. It
 * covers slot numbering, the account list, the default slot, the current user and the login form
 * body. save() fills a User for one slot and stores it with editUser, and each test reads the
 * state back. Reading through a fresh manager in defaultAccountAndCurrentUser shows the default
 * slot is persisted, not held in a single instance.
 */
package com.renrotia.schitmail3i.manager;

import static org.junit.Assert.assertEquals;

import com.renrotia.schitmail3i.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the accounts rest on: ten slots, the lowest free one, the default and the login form.
 */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {
    private final UserManager userManager_ = new UserManager(RuntimeEnvironment.getApplication());

    /**
     * The login id and password carry the slot number, so each saved account can be told apart in
     * the form body.
     */
    private User save(int no, String name) {
        User user = new User();
        user.setNo(no);
        user.setAccountName(name);
        user.setSchoolUrl("school");
        user.setLoginId("id" + no);
        user.setPassword("pw" + no);
        userManager_.editUser(user);
        return user;
    }

    @Test
    public void slotsListInOrderAndTheLowestFreeSlotIsNext() {
        assertEquals(0, userManager_.getAddUserNo());
        save(3, "C");
        save(0, "A");
        save(1, "");
        // An account with an empty name does not hold its slot: with 3, 0 and an unnamed 1 saved,
        // slot 1 is still the lowest free one.
        assertEquals(1, userManager_.getAddUserNo());

        // setUserList must run before getUserList; the list holds only named accounts, ordered by
        // slot number.
        userManager_.setUserList();
        assertEquals(2, userManager_.getUserList().size());
        assertEquals("A", userManager_.getUserList().get(0).getAccountName());
        assertEquals(3, userManager_.getUserList().get(1).getNo());

        userManager_.deleteUser(0);
        // Deleting slot 0 makes it the lowest free slot again.
        assertEquals(0, userManager_.getAddUserNo());

        for (int i = 0; i < 10; i++) {
            save(i, "user" + i);
        }
        // With all ten slots 0 to 9 filled, the next number reported is 11, not 10.
        assertEquals(11, userManager_.getAddUserNo());
    }

    @Test
    public void defaultAccountAndCurrentUser() {
        assertEquals(0, userManager_.getDefaultUserNo());
        userManager_.setDefaultUserNo(4);
        assertEquals(4, new UserManager(RuntimeEnvironment.getApplication()).getDefaultUserNo());

        save(2, "B");
        userManager_.setUser(2);
        // Selecting the empty slot 5 leaves slot 2 as the current user.
        userManager_.setUser(5);
        assertEquals("B", userManager_.getUser().getAccountName());
    }

    @Test
    public void loginFormBody() {
        User user = save(2, "B");
        // A null token is sent as an empty value, and no_push is sent as the text false or true.
        userManager_.setUser(2);
        assertEquals("cid=SmbBbsLoginForApp&school_url=school&login_id=id2&password=pw2&token=&no_push=false",
                userManager_.getLoginPostData());

        user.setPassword("a&b=c");
        user.setToken("tkn");
        user.setNoPush(true);
        userManager_.editUser(user);
        userManager_.setUser(2);
        // The password is URL-encoded so that its & and = cannot split the form: a&b=c is sent as
        // a%26b%3Dc.
        assertEquals("cid=SmbBbsLoginForApp&school_url=school&login_id=id2&password=a%26b%3Dc&token=tkn&no_push=true",
                userManager_.getLoginPostData());
    }
}
