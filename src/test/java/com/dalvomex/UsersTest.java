/*
 * Exercises the SDK's user, anonymous-user, SMS, passport and template-email calls against a local
 * backend, checking both what the callbacks report and what the server ends up storing. Each
 * background call gets a callback that writes one outcome into a shared AtomicReference: the user,
 * list or coin count, the string "ok" for success without a value, or the MLException. await
 * blocks until that reference is filled and then empties it, so every call must be awaited before
 * the next call reuses the same reference. The server's state is read directly through
 * server.table, server.requests and the lists and maps that UsersRoutes records.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvomex.exception.MLException;
import com.dalvomex.standin.UsersRoutes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Users, passport and email jobs from the example app's start against the stand-in's UsersRoutes.
 */
@RunWith(RobolectricTestRunner.class)
public class UsersTest extends ServerTest {

    /**
     * Polls through waitFor until some callback has stored a non-null result. getAndSet(null) then
     * hands that result back and empties the reference in one step. Without the reset, the next
     * await on the same reference would return the previous call's result at once.
     */
    static Object await(final AtomicReference<Object> ref) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ref.get() != null;
            }
        });
        return ref.getAndSet(null);
    }

    /**
     * Turns a null error into the marker string "ok". A callback that stored plain null on success
     * would leave await waiting forever, since it only returns once the reference is non-null.
     */
    static Object ok(MLException e) {
        return e == null ? "ok" : e;
    }

    /**
     * Fails with the actual result in the message when the call unexpectedly succeeded. Otherwise
     * it returns the error code, for example 210 for the wrong password further down.
     */
    static int code(Object result) {
        assertTrue("expected an MLException, got " + result, result instanceof MLException);
        return ((MLException) result).getCode();
    }

    /**
     * Generic so that one factory serves both MLUser and MLPassport log-ins; passport() picks T
     * explicitly with UsersTest.<MLPassport>logIn. It stores the logged-in object on success and
     * the exception on failure.
     */
    static <T extends AbstractUser> LogInCallback<T> logIn(final AtomicReference<Object> r) {
        return new LogInCallback<T>() {
            public void done(T user, MLException e) {
                r.set(e == null ? user : e);
            }
        };
    }

    static SaveCallback save(final AtomicReference<Object> r) {
        return new SaveCallback() {
            public void done(MLException e) {
                r.set(ok(e));
            }
        };
    }

    static SignUpCallback signUp(final AtomicReference<Object> r) {
        return new SignUpCallback() {
            public void done(MLException e) {
                r.set(ok(e));
            }
        };
    }

    static MLUser newUser(String name) {
        MLUser user = new MLUser();
        user.setUserName(name);
        user.setPassword("pw-" + name);
        user.setEmail(name + "@example.com");
        return user;
    }

    @Test
    public void signUpLogInBecomeSaveAndLogOut() throws Exception {
        AtomicReference<Object> r = new AtomicReference<Object>();
        MLUser user = newUser("alice");
        MLUserManager.signUpInBackground(user, signUp(r));
        assertEquals("ok", await(r));
        assertTrue(user.isNew());
        assertSame(user, MLUser.getCurrentUser());
        String token = user.getSessionToken();
        assertNotNull(token);

        // The current user is kept on disk: a new run of the app reads it back with its token.
        MLUser.clearCurrentUserFromMemory();
        // After the in-memory user is dropped, the user is read back from disk. It is compared by
        // objectId and token, not by identity.
        MLUser fromDisk = MLUser.getCurrentUser();
        assertEquals(user.getObjectId(), fromDisk.getObjectId());
        assertEquals(token, fromDisk.getSessionToken());
        assertTrue(fromDisk.isAuthenticated());

        // Saving the user needs its session token on the wire (the server refuses a PUT without it).
        fromDisk.put("nickname", "Al");
        // Saves the disk-loaded copy rather than the original object. This shows that the token
        // read back from disk is enough for the server to accept the update.
        MLUserManager.saveInBackground(fromDisk, save(r));
        assertEquals("ok", await(r));
        // Reads the server's row directly, so the assertion proves the nickname reached the
        // backend and not just the local object.
        assertEquals("Al", server.table("_User").get(user.getObjectId()).getString("nickname"));

        MLUser.logOut();
        assertNull(MLUser.getCurrentUser());

        MLUserManager.logInInBackground("alice", "wrong", logIn(r));
        // A wrong password for an existing name (210) and an unknown name (211) come back as
        // distinct codes.
        assertEquals(210, code(await(r)));
        MLUserManager.logInInBackground("nobody", "pw", logIn(r));
        assertEquals(211, code(await(r)));
        MLUserManager.logInInBackground("alice", "pw-alice", logIn(r));
        MLUser loggedIn = (MLUser) await(r);
        assertSame(loggedIn, MLUser.getCurrentUser());
        // The password travels in the body of a POST, never in the URL.
        assertTrue(server.requests.contains("POST /2.0/login"));
        assertFalse(server.requests.contains("GET /2.0/login"));
        // The freshly logged-in object carries the nickname saved earlier, so the login reply
        // includes the user's stored fields.
        assertEquals("Al", loggedIn.getString("nickname"));

        // The token captured at sign-up is still accepted after logOut and a new password login,
        // and it resolves to the same account.
        MLUserManager.becomeInBackground(token, logIn(r));
        assertEquals(user.getObjectId(), ((MLUser) await(r)).getObjectId());

        // A used username is refused by the server; an empty one by the client before any request.
        MLUserManager.signUpInBackground(newUser("alice"), signUp(r));
        // The second "alice" sign-up reaches the server and is refused with 202.
        assertEquals(202, code(await(r)));
        MLUser noName = new MLUser();
        noName.setPassword("x");
        try {
            // Called directly and not awaited, because the name check is expected to throw
            // synchronously. Reaching fail means no exception was thrown; any RuntimeException
            // counts as the expected refusal.
            UserCommandCreator.signUp(noName, signUp(r));
            fail("a user without a name was signed up");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void fetchQueryAndDeleteUser() throws Exception {
        AtomicReference<Object> r = new AtomicReference<Object>();
        MLUser user = newUser("bob");
        MLUserManager.signUpInBackground(user, signUp(r));
        assertEquals("ok", await(r));
        // Changes the stored row behind the client's back. The fetch below can then only learn
        // level 3 from the server.
        server.table("_User").get(user.getObjectId()).put("level", 3);

        MLUserManager.fetchInBackground(user, new GetCallback<MLUser>() {
            public void done(MLUser u, MLException e) {
                r.set(e == null ? u : e);
            }
        });
        // assertSame shows the fetch fills in the passed MLUser rather than returning a new
        // instance.
        assertSame(user, await(r));
        assertEquals(3, user.getNumber("level").intValue());

        MLQueryManager.findAllInBackground(MLUser.getQuery().whereEqualTo("username", "bob"), new FindCallback<MLUser>() {
            public void done(List<MLUser> list, MLException e) {
                r.set(e == null ? list : e);
            }
        });
        // The unchecked cast relies on the success branch storing the List. The first match is
        // taken and checked by objectId.
        MLUser found = ((List<MLUser>) await(r)).get(0);
        assertEquals(user.getObjectId(), found.getObjectId());
        // Neither answer carries the stored password.
        assertFalse(user.has("password") || found.has("password"));

        MLUserManager.deleteInBackground(user, new DeleteCallback() {
            public void done(MLException e) {
                r.set(ok(e));
            }
        });
        assertEquals("ok", await(r));
        // The delete must remove the row from the server's table, not merely report success.
        assertFalse(server.table("_User").containsKey(user.getObjectId()));
    }

    @Test
    public void anonymousUserThenSignUpMergesIntoIt() throws Exception {
        AtomicReference<Object> r = new AtomicReference<Object>();
        MLAnonymousUtils.loginInBackground(logIn(r));
        // The anonymous login makes a server-side user whose objectId is kept, so the later
        // sign-up can be checked against it.
        MLUser anonymous = (MLUser) await(r);
        assertTrue(MLAnonymousUtils.isLinked(anonymous));
        assertSame(anonymous, MLUser.getCurrentUser());
        String id = anonymous.getObjectId();

        MLUser user = newUser("carol");
        user.put("age", 7);
        MLUserManager.signUpInBackground(user, signUp(r));
        assertEquals("ok", await(r));
        // The new user's data went into the anonymous account, which is no longer anonymous.
        assertEquals(id, user.getObjectId());
        assertSame(user, MLUser.getCurrentUser());
        assertFalse(MLAnonymousUtils.isLinked(user));
        JSONObject row = server.table("_User").get(id);
        assertEquals("carol", row.getString("username"));
        assertEquals(7, row.getInt("age"));
        // The merged row no longer holds an "anonymous" entry under authData, which matches
        // isLinked turning false above.
        assertFalse(row.getJSONObject("authData").has("anonymous"));
        MLUser.logOut();
        // Merged into an anonymous user too, a name another user holds is refused.
        MLAnonymousUtils.loginInBackground(logIn(r));
        // The result is discarded; the login only has to finish so that the following sign-up runs
        // with an anonymous current user.
        await(r);
        MLUserManager.signUpInBackground(newUser("carol"), signUp(r));
        // The merge path still enforces unique names: "carol" already belongs to the merged user
        // above, so 202 is expected.
        assertEquals(202, code(await(r)));
        MLUser.logOut();

        // The automatic user: an anonymous user is made locally when there is none.
        MLUser.enableAutomaticUser();
        // With automatic users enabled and no current user, getCurrentUser produces an anonymous
        // user that already counts as authenticated.
        MLUser automatic = MLUser.getCurrentUser();
        assertTrue(MLAnonymousUtils.isLinked(automatic));
        assertTrue(automatic.isAuthenticated());
        // There is no switch back; the other tests of this class run without automatic users.
        java.lang.reflect.Field flag = MLUser.class.getDeclaredField("isAutoUserEnabled");
        flag.setAccessible(true);
        flag.setBoolean(null, false);
        MLUser.logOut();
        MLUser.clearCurrentUserFromMemory();
    }

    @Test
    public void passwordAndEmailRequests() throws Exception {
        AtomicReference<Object> r = new AtomicReference<Object>();
        MLUserManager.signUpInBackground(newUser("dave"), signUp(r));
        assertEquals("ok", await(r));

        MLUserManager.requestPasswordResetInBackground("dave@example.com", new RequestPasswordResetCallback() {
            public void done(MLException e) {
                r.set(ok(e));
            }
        });
        // The reset request for dave's address succeeds because newUser gave dave that email.
        assertEquals("ok", await(r));
        MLUserManager.requestEmailVerifyInBackground("nobody@example.com", new RequestEmailVerifyCallback() {
            public void done(MLException e) {
                r.set(ok(e));
            }
        });
        // Email verification for an unregistered address is refused with 205.
        assertEquals(205, code(await(r)));
        // UsersRoutes.emails is expected to hold exactly one entry here, so the refused
        // verification must not have recorded an email.
        assertEquals(1, UsersRoutes.emails.size());

        CheckPasswordCallback check = new CheckPasswordCallback() {
            public void done(MLException e) {
                r.set(ok(e));
            }
        };
        MLUserManager.checkPasswordInBackground("dave", "wrong", check);
        // Only the failure is checked here, not its code.
        assertTrue(await(r) instanceof MLException);
        ValidateUsernameCallback exists = new ValidateUsernameCallback() {
            public void done(MLException e) {
                r.set(ok(e));
            }
        };
        // For checkUsernameExistInBackground, success ("ok") is the answer for a name that is
        // taken.
        MLUserManager.checkUsernameExistInBackground("dave", exists);
        assertEquals("ok", await(r));

        // The old password is "pw-dave" from newUser. The check with "new-pw" afterwards proves
        // the server stored the change.
        MLUserManager.changePasswordInBackground("dave", "pw-dave", "new-pw", new ChangePasswordCallback() {
            public void done(MLException e) {
                r.set(ok(e));
            }
        });
        assertEquals("ok", await(r));
        MLUserManager.checkPasswordInBackground("dave", "new-pw", check);
        assertEquals("ok", await(r));
        MLUser.logOut();
    }

    @Test
    public void smsCodes() throws Exception {
        final AtomicReference<Object> r = new AtomicReference<Object>();
        RequestSmsCodeCallback sent = new RequestSmsCodeCallback() {
            public void done(MLException e) {
                r.set(ok(e));
            }
        };
        // A malformed number is reported once and nothing is sent.
        MLUserManager.requestSmsCodeInBackground("12345", sent);
        // The malformed number is refused with this exact message. The result is consumed by await
        // before the wait below.
        assertEquals("PhoneNumber is illegal.", ((MLException) await(r)).getMessage());
        // The 200 ms window catches a second callback for the same request. If one fired, r would
        // be non-null again.
        Thread.sleep(200);
        assertNull(r.get());
        // No path containing requestSmsCode may appear in the request log, so the check happens on
        // the client.
        assertFalse(server.requests.toString().contains("requestSmsCode"));

        String phone = "13800000001";
        MLUserManager.requestSmsCodeInBackground(phone, sent);
        assertEquals("ok", await(r));
        VerifySmsCodeCallback verify = new VerifySmsCodeCallback() {
            public void done(MLException e) {
                r.set(ok(e));
            }
        };
        MLUserManager.verifySmsCodeInBackground(phone, "000000", verify);
        // A code that was not issued is refused with 603. The real code is then read from
        // UsersRoutes.smsCodes, which keeps a code per phone number.
        assertEquals(603, code(await(r)));
        MLUserManager.verifySmsCodeInBackground(phone, UsersRoutes.smsCodes.get(phone), verify);
        assertEquals("ok", await(r));

        MLUserManager.requestLoginSmsCodeInBackground(phone, sent);
        assertEquals("ok", await(r));
        // The code is read again after requestLoginSmsCodeInBackground, so the login uses the code
        // from that latest request.
        MLUserManager.loginWithSmsCodeInBackground(phone, UsersRoutes.smsCodes.get(phone), logIn(r));
        MLUser user = (MLUser) await(r);
        assertSame(user, MLUser.getCurrentUser());
        assertNotNull(user.getSessionToken());

        MLUserManager.requestPhoneVerifyInBackground(phone, new RequestPhoneVerifyCallback() {
            public void done(MLException e) {
                r.set(ok(e));
            }
        });
        assertEquals("ok", await(r));
        MLUserManager.verifyPhoneInBackground(phone, UsersRoutes.smsCodes.get(phone), new VerifyPhoneCallback() {
            public void done(MLException e) {
                r.set(ok(e));
            }
        });
        assertEquals("ok", await(r));
        // The verification is checked on the server row of the user logged in by SMS.
        assertTrue(server.table("_User").get(user.getObjectId()).getBoolean("mobilePhoneVerified"));

        MLUserManager.requestPasswordResetByPhoneNumberInBackground(phone, new RequestPasswordResetCallback() {
            public void done(MLException e) {
                r.set(ok(e));
            }
        });
        assertEquals("ok", await(r));
        // The argument order is new password, SMS code, then phone number.
        MLUserManager.requestResetPasswordInBackground("sms-pw", UsersRoutes.smsCodes.get(phone), phone,
                new ResetPasswordCallback() {
                    public void done(MLException e) {
                        r.set(ok(e));
                    }
                });
        assertEquals("ok", await(r));
        // The stored row's password field must equal the new password exactly.
        assertEquals("sms-pw", server.table("_User").get(user.getObjectId()).getString("password"));
        MLUser.logOut();
    }

    @Test
    public void passport() throws Exception {
        final AtomicReference<Object> r = new AtomicReference<Object>();
        MLPassport passport = new MLPassport();
        passport.setUserName("erin");
        passport.setPassword("pp");
        passport.setEmail("erin@example.com");
        MLPassportManager.signUpInBackground(passport, signUp(r));
        assertEquals("ok", await(r));
        // A successful passport sign-up leaves the passport object itself authenticated.
        assertTrue(passport.isAuthenticated());

        MLPassportManager.logInInBackground("erin", "bad", UsersTest.<MLPassport>logIn(r));
        assertEquals(210, code(await(r)));
        // The email address is accepted in the name position, and it resolves to the same passport
        // as "erin".
        MLPassportManager.logInInBackground("erin@example.com", "pp", UsersTest.<MLPassport>logIn(r));
        MLPassport logged = (MLPassport) await(r);
        assertEquals(passport.getObjectId(), logged.getObjectId());

        MLPassportManager.getInfoInBackground(logged, new GetCallback<MLPassport>() {
            public void done(MLPassport p, MLException e) {
                r.set(e == null ? p : e);
            }
        });
        assertEquals("erin", ((MLPassport) await(r)).getUserName());

        EarnCoinCallback earn = new EarnCoinCallback() {
            public void done(Integer coin, MLException e) {
                r.set(e == null ? coin : e);
            }
        };
        ConsumeCoinCallback consume = new ConsumeCoinCallback() {
            public void done(Integer coin, MLException e) {
                r.set(e == null ? coin : e);
            }
        };
        // Coin arithmetic traced: earning 5 gives 5, so the balance started at 0. Consuming 2
        // leaves 3. Consuming 10 is more than 3 and is refused with 1001.
        MLPassportManager.earnCoinInBackground(logged, 5, earn);
        assertEquals(5, await(r));
        MLPassportManager.consumeCoinInBackground(logged, 2, consume);
        assertEquals(3, await(r));
        MLPassportManager.consumeCoinInBackground(logged, 10, consume);
        assertEquals(1001, code(await(r)));

        logged.put("nickname", "E");
        MLPassportManager.saveInBackground(logged, save(r));
        assertEquals("ok", await(r));
        // The save goes to the _Passport table, not to _User.
        assertEquals("E", server.table("_Passport").get(logged.getObjectId()).getString("nickname"));

        // Link an app user (signed with the user's token), read it through the passport, unlink.
        MLUserManager.signUpInBackground(newUser("frank"), signUp(r));
        assertEquals("ok", await(r));
        // The sign-up made "frank" the current user, and that user is the one linked below.
        MLUser appUser = MLUser.getCurrentUser();
        // Linking takes the passport's own credentials plus the app user; its no-value outcome is
        // read through a SaveCallback.
        MLPassportManager.linkInBackground("erin", "pp", appUser, save(r));
        assertEquals("ok", await(r));
        MLPassportManager.getInfoWithAppInBackground(logged, new GetCallback<MLUser>() {
            public void done(MLUser u, MLException e) {
                r.set(e == null ? u : e);
            }
        });
        // The app user is read back through the passport, proving the link is stored server-side.
        assertEquals("frank", ((MLUser) await(r)).getUserName());
        MLPassportManager.unlinkInBackground(appUser, save(r));
        assertEquals("ok", await(r));
        // Unlinking removes the appUserId field from the passport row.
        assertFalse(server.table("_Passport").get(logged.getObjectId()).has("appUserId"));

        MLPassportManager.logOutInBackground(logged, new LogOutCallback() {
            public void done(MLException e) {
                r.set(ok(e));
            }
        });
        assertEquals("ok", await(r));
        // Passport logout clears authentication on the local passport object.
        assertFalse(logged.isAuthenticated());
        // frank is still the current app user, so he is logged out separately.
        MLUser.logOut();
    }

    @Test
    public void templateEmail() throws Exception {
        final AtomicReference<Object> r = new AtomicReference<Object>();
        MLEmail email = new MLEmail();
        email.setTemplateName("welcome");
        email.setFrom("app@example.com");
        email.addTo("gina@example.com");
        email.putSubjectArgs("name", "Gina");
        MLEmailManager.sendEmailByProviderInBackground(email, new SendEmailCallback() {
            public void done(MLException e) {
                r.set(ok(e));
            }
        });
        assertEquals("ok", await(r));
        // The last entry of UsersRoutes.mails is the request just sent.
        JSONObject sent = UsersRoutes.mails.get(UsersRoutes.mails.size() - 1);
        assertEquals("welcome", sent.getString("templateName"));
        // The request body carries the app id the SDK runs with.
        assertEquals("example-app-id", sent.getString("appId"));
        // Recipients and subject arguments are sent nested under "provider", not at the top level
        // of the body.
        assertEquals("gina@example.com", sent.getJSONObject("provider").getJSONArray("to").getString(0));
        assertEquals("Gina", sent.getJSONObject("provider").getJSONObject("subjectArgs").getString("name"));
    }
}
