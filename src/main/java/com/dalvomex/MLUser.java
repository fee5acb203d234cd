/*
 * Models the "_User" object and also manages one current user for the whole process.
 * getCurrentUser returns the user held in memory if there is one; otherwise it reads the
 * "currentUser" file once, and if that yields nothing it may create a lazy anonymous user through
 * MLAnonymousUtils. logOut deauthorizes the user's linked providers, clears the in-memory user and
 * deletes the file. Session token, auth data, linked service names, coin and emailVerified live in
 * fields, not in ordinary object data. mergeFromServer takes them out of server JSON, and the
 * toJSONObject methods add them back. The static MUTEX_CURRENT_USER guards sCurrentUser and its
 * disk flag, while the per-instance mutex guards user fields.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.external.social.common.AuthenticationProvider;
import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.FileHandles;
import com.dalvomex.utils.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@MLClassName("_User")
public class MLUser extends AbstractUser {
  private static final String KEY_SESSION_TOKEN = "sessionToken";
  private static final String KEY_IS_NEW = "isNew";
  private static final String KEY_PASSWORD = "password";
  private static final String KEY_COIN = "coin";
  private static final String KEY_EMAIL_VERIFIED = "emailVerified";
  private static final String KEY_EMAIL = "email";
  private static final String KEY_USER_NAME = "username";
  private static final String KEY_AUTH_DATA = "authData";
  private static final String KEY_INSTALLATION_IDS = "installationIds";

  /**
   * isKeyMutable rejects these keys. Username and email are not in the list, so they stay writable
   * through put.
   */
  static final List<String> immutable_fields = new ArrayList<String>(
      Arrays.asList(
      KEY_SESSION_TOKEN,KEY_IS_NEW ,KEY_PASSWORD , KEY_EMAIL_VERIFIED , KEY_COIN ,  KEY_INSTALLATION_IDS
      ));


  /**
   * True once getCurrentUser has read the user file, even when the file gave no user. It goes back
   * to false after a lazy login or clearCurrentUserFromMemory. getCurrentUser uses it to skip a
   * second disk read.
   */
  private static boolean sCurrentUserMatchesDisk = false;
  private static final String USER_FILE_NAME = "currentUser";
  private static MLUser sCurrentUser;
  private static final Object MUTEX_CURRENT_USER = new Object();
  private static boolean isAutoUserEnabled;

  private long coin;
  private Boolean isEmailVerified;
  final Object mutex = new Object();
  private String password;
  private String sessionToken;
  private boolean isNew;
  private String passportId;
  private JSONObject authData;
  private boolean isCurrentUser;
  
  /**
   * Keyed by each provider's getAuthType(). Registering a second provider with the same type
   * replaces the first.
   */
  private static final Map<String, AuthenticationProvider> sAuthenticationProviders =
		  new HashMap<String, AuthenticationProvider>();
  
  private Set<String> linkedServiceNames;
  /**
   * Unmodifiable view bound to the linkedServiceNames set built in the constructor. Code that
   * changes the links must therefore change that set in place and never replace it, or the view
   * goes stale.
   */
  private final Set<String> readOnlyLinkedServiceNames;
  boolean isLazy = false;

  /**
   * Marks changes to password and auth links, which the superclass does not track;
   * isDirty(boolean) ORs it with the superclass state.
   */
  private boolean isDirty;
  public MLUser() {
    this.authData = new JSONObject();
    this.isCurrentUser = false;
    this.linkedServiceNames = new HashSet<String>();
    this.readOnlyLinkedServiceNames =
        Collections.unmodifiableSet(this.linkedServiceNames);
  }
  /**
   * Goes through getCurrentUser, so it may read the user file or start a lazy login before
   * returning the id; it returns null when no user results.
   */
  static String getCurrentUserId() {
    MLUser currentUser = getCurrentUser();

    if (currentUser == null) {
      return null;
    }

    return currentUser.getObjectId();
  }
  
  /**
   * A null userClass falls back to MLUser. The new user is made current and lazy and linked under
   * authType, but nothing is written to disk, so the disk flag is set to false.
   */
  static <T extends MLUser> MLUser logInLazyUser(Class<T> userClass, String authType, JSONObject authData) {
    MLUser lazyUser;
    if (null == userClass) {
      lazyUser = MLUser.create(MLUser.class);
    } else {
      lazyUser = MLUser.create(userClass);
    }

    synchronized (lazyUser.mutex) {
      lazyUser.isCurrentUser = true;
      lazyUser.isLazy = true;

      try {
        lazyUser.authData.put(authType, authData);
        lazyUser.linkedServiceNames.add(authType);
      } catch (JSONException e) {
        throw MLExceptionHandler.encodeJsonError("authData", e);
      }
    }

    synchronized (MUTEX_CURRENT_USER) {
      sCurrentUser = lazyUser;
      sCurrentUserMatchesDisk = false;
    }
    return lazyUser;
  }
  
  /**
   * Example with no user file and automatic users off. The first call finds no user in memory and
   * a false flag, reads the disk and gets null, sets the flag to true and returns null. Later
   * calls see the flag and skip the disk read.
   */
  public static <T extends MLUser> MLUser getCurrentUser(Class<T> userClass) {
    DalvoMex.checkContext();

    boolean needsLazy = false;
    MLUser lazyUser = null;
    MLUser loggedInUser = null;

    synchronized (MUTEX_CURRENT_USER) {
      lazyUser = sCurrentUser;
      needsLazy = sCurrentUserMatchesDisk;
    }
    if (null != lazyUser) {
      return lazyUser;
    }

    // Reached only when the disk was already read and gave no user. sCurrentUser is then read
    // after lazyLogIn without the lock, and it is null if automatic users are off.
    if (needsLazy) {
      if (isAutomaticUserEnabled())
        MLAnonymousUtils.lazyLogIn(userClass);

      return sCurrentUser;
    }

    loggedInUser = (MLUser) getFromDisk(USER_FILE_NAME);

    synchronized (MUTEX_CURRENT_USER) {
      sCurrentUser = loggedInUser;
      sCurrentUserMatchesDisk = true;
    }

    if (null != loggedInUser) {
      synchronized (loggedInUser.mutex) {
        loggedInUser.isCurrentUser = true;
      }
      return loggedInUser;
    }

    if (isAutomaticUserEnabled()) {
      MLAnonymousUtils.lazyLogIn(userClass);
      return sCurrentUser;
    }

    return null;
  }
  
  public static MLUser getCurrentUser() {
    return getCurrentUser(MLUser.class);
  }
  
  static String getCurrentSessionToken() {
    MLUser user = getCurrentUser();
    return user != null ? user.getSessionToken() : null;
  }
  
  /**
   * Hands the current user's stored auth data for this type to the provider at once;
   * synchronizeAuthData unlinks the type if the provider cannot restore it. Calling this can
   * itself trigger a disk read or a lazy login.
   */
  static void registerAuthenticationProvider(AuthenticationProvider provider) {
	  sAuthenticationProviders.put(provider.getAuthType(), provider);

	  MLUser currentUser = getCurrentUser();
	  if (currentUser != null) {
		  currentUser.synchronizeAuthData(provider.getAuthType());
	  }
  }

  static Map<String, AuthenticationProvider> getAuthenticationProvider() {
	  return Collections.unmodifiableMap(sAuthenticationProviders);
  }
  
  /**
   * The user's own state is cleared under its mutex, and the static reference under
   * MUTEX_CURRENT_USER. sCurrentUserMatchesDisk is left unchanged, so if it was true the next
   * getCurrentUser skips the disk read and goes to the lazy path.
   */
  public static void logOut() {
    DalvoMex.checkContext();

    MLUser currentUser;

    synchronized (MUTEX_CURRENT_USER) {
      currentUser = sCurrentUser;
    }

    if (null != currentUser) {
      synchronized (currentUser.mutex) {
        // Iterates the read-only view; logOutWith does not change the set, so the loop is not
        // disturbed.
        for (String authType : currentUser.getLinkedServiceNames()) {
          currentUser.logOutWith(authType);
        }
        currentUser.isCurrentUser = false;
        currentUser.isNew = false;
        currentUser.sessionToken = null;
      }
    }

    synchronized (MUTEX_CURRENT_USER) {
      sCurrentUser = null;
    }

    final FileHandle sdkDir = DalvoMex.getSDKDir();
    final FileHandle currentUserFile = FileHandles.absolute(sdkDir,
        USER_FILE_NAME);
    currentUserFile.delete();
  }
  
  public static void enableAutomaticUser() {
    isAutoUserEnabled = true;
  }

  static boolean isAutomaticUserEnabled() {
    return isAutoUserEnabled;
  }

  public static MLQuery<MLUser> getQuery() {
    return MLQuery.getQuery(MLUser.class);
  }

  static void clearCurrentUserFromMemory() {
    synchronized (MUTEX_CURRENT_USER) {
      sCurrentUser = null;
      sCurrentUserMatchesDisk = false;
    }
  }

  /**
   * isDirty is cleared before the transient check, so even a rejected call clears it. If another
   * user was current, logOut first deauthorizes that user and deletes its file; then this user is
   * installed as a non-lazy current user and written to the same file.
   */
  void saveCurrentUser() {
    synchronized (MLUser.class) {

      this.isDirty = false;

      if (this.isTransient()) {
        throw new IllegalStateException(
            "Cannot save a MLUser until it has been signed up. Call signUp first.");
      }

      if (!this.isCurrentUser()) {
        logOut();
      }

      sCurrentUser = this;
      this.isCurrentUser = true;
      this.isLazy = false;

      super.saveToDisk(USER_FILE_NAME);
    }
  }
  
  /**
   * Deauthorizes only when a provider for the type is registered and this user is linked to that
   * type; otherwise it does nothing.
   */
  private void logOutWith(String authType) {
	  synchronized (mutex) {
		  if (sAuthenticationProviders.containsKey(authType) && this.linkedServiceNames.contains(authType)) {
			  this.logOutWith(sAuthenticationProviders.get(authType));
		  }
	  }
  }

  private void logOutWith(AuthenticationProvider provider) {
	  provider.deauthorize();
  }

  /**
   * A lazy user always counts as authenticated. Any other user needs a session token and the same
   * objectId as the current user. Because it calls getCurrentUser, it may load the file.
   */
  public boolean isAuthenticated() {
    synchronized (this.mutex) {
      MLUser currentUser = MLUser.getCurrentUser();
      return (isLazy()) || ((null != this.sessionToken)
          && (null != currentUser)
          && (getObjectId() != null) && getObjectId()
          .equals(currentUser.getObjectId()));
    }
  }
  
  boolean isLazy() {
    synchronized (this.mutex) {
      return this.isLazy;
    }
  }

  @Override
  public void delete(String key) {
    if (KEY_USER_NAME.equals(key)) {
      throw MLExceptionHandler.removeUserName();
    }
    super.delete(key);
  }
  
  /**
   * Setting a username turns an anonymous user into a real account by stripping the anonymous
   * link. A password is kept in its own field and then also passed to super.put.
   */
  @Override
  public void put(String key, Object value) {
    synchronized (this.mutex) {
      if (KEY_USER_NAME.equals(key)) {
        MLUser.this.stripAnonymity();
      }

      if (KEY_PASSWORD.equals(key)) {
        MLUser.this.setPassword((String) value);
      }
      super.put(key, value);
    }
  }
  
  JSONObject getAnonymousData() {
    return this.authData.optJSONObject("anonymous");
  }

  /**
   * Linking any provider except "anonymous" first removes the anonymous link. An existing entry
   * for the same type is overwritten.
   */
  void link(String authenticationType, JSONObject authData) {
    if (!authenticationType.equals("anonymous")) {
      this.stripAnonymity();
    }

    this.linkedServiceNames.add(authenticationType);
    try {
      this.authData.put(authenticationType, authData);
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError(KEY_AUTH_DATA, e);
    }

    this.isDirty = true;
  }
  
  /**
   * Leaves the key holding an empty object rather than removing it. cleanUpAuthData drops only
   * null entries, so the empty entry survives, and toJSONObjectForSaving sends it as part of
   * authData.
   */
  void unlink(String authenticationType) {
	    synchronized (mutex) {
	      this.linkedServiceNames.remove(authenticationType);
	      try {
	        this.authData.put(authenticationType, new JSONObject());
	      } catch (JSONException e) {
	        throw MLExceptionHandler.encodeJsonError(KEY_AUTH_DATA, e);
	      }

	      this.isDirty = true;	      
	    }
  }
  
  /**
   * Only the current user and registered providers take part. The provider gets this user's entry
   * for its type, which is null if absent, and a false result unlinks that type.
   */
  void synchronizeAuthData(String authenticationType) {
	    boolean restored;
	    synchronized (mutex) {
	      if (!this.isCurrentUser()) {
	        return;
	      }

	      if (!sAuthenticationProviders.containsKey(authenticationType)) {
	        return;
	      }

	      AuthenticationProvider provider = sAuthenticationProviders.get(authenticationType);
	      restored = provider.restoreAuthentication(this.authData.optJSONObject(provider.getAuthType()));

	      if (!restored) {
	        unlink(authenticationType);
	      }
	    }
  }
  
  /**
   * Example: a saved user with objectId "abc" gets "anonymous": null. toJSONObjectForSaving reads
   * that null as the signal to require and send the password. An unsaved user simply loses the
   * key.
   */
  private void stripAnonymity() {
    synchronized (this.mutex) {
      if (!MLAnonymousUtils.isLinked(this)) {
        return;
      }

      this.linkedServiceNames.remove("anonymous");
      
      try {
        // A saved user keeps an explicit null so the server drops the anonymous link
        if(null != this.getObjectId()){
          authData.put("anonymous", JSONObject.NULL);
        }else{
          authData.remove("anonymous");
        }
      } catch (JSONException e) {
        throw new RuntimeException(e);
      }

      isDirty = true;
    }
  }
  
  /**
   * A null argument changes nothing. isDirty is not set here, unlike link and unlink.
   */
  void restoreAnonymity(JSONObject anonymousData) {
    synchronized (this.mutex) {
      if (null == anonymousData) {
        return;
      }

      this.linkedServiceNames.add("anonymous");

      try {
        authData.put("anonymous", anonymousData);
      } catch (JSONException e) {
        throw new RuntimeException(e);
      }
    }
  }

  
  Set<String> getLinkedServiceNames() {
    synchronized (this.mutex) {
      return this.readOnlyLinkedServiceNames;
    }
  }
  
  /**
   * Each value is written only when it carries something: a non-empty token, a non-zero coin, a
   * non-null emailVerified and a non-empty authData. These are the same keys that mergeFromServer
   * pulls out of incoming JSON.
   */
  @Override
  JSONObject toJSONObjectForDataFile(MLObjectEncodingStrategy objectEncoder) {
    synchronized (this.mutex) {
      JSONObject json = super.toJSONObjectForDataFile(objectEncoder);

      try {
        if (!TextUtils.isEmpty(this.sessionToken)) {
          json.put(KEY_SESSION_TOKEN, sessionToken);
        }
      } catch (JSONException e) {
        throw MLExceptionHandler.encodeJsonError(KEY_SESSION_TOKEN, e);
      }
      try {
        if (this.coin != 0) {
          json.put(KEY_COIN, coin);
        }
      } catch (JSONException e) {
        throw MLExceptionHandler.encodeJsonError(KEY_COIN, e);
      }
      try {
        if (this.isEmailVerified != null) {
          json.put(KEY_EMAIL_VERIFIED, isEmailVerified);
        }
      } catch (JSONException e) {
        throw MLExceptionHandler.encodeJsonError(KEY_EMAIL_VERIFIED, e);
      }
      try {
        if (this.authData.length() > 0) {
          json.put(KEY_AUTH_DATA, authData);
        }
      } catch (JSONException e) {
        throw MLExceptionHandler.encodeJsonError(KEY_AUTH_DATA, e);
      }
      return json;
    }
  }

  @Override
  JSONObject toJSONObjectForSaving(Map<String, FieldOperation> operations,
      MLObjectEncodingStrategy objectEncoder) {
    JSONObject json = super.toJSONObjectForSaving(operations, objectEncoder);
    try {
      if (this.authData.length() > 0) {
        json.put(KEY_AUTH_DATA, this.authData);
      }
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError(KEY_AUTH_DATA, e);
    }
    // An anonymous entry set to null marks the conversion of an anonymous account, so the password
    // must be non-null and is sent with the save.
    if(this.authData.has("anonymous")){
      try {
        if(this.authData.get("anonymous").equals(JSONObject.NULL)){
          Validator.assertNotNull(this.password, "Password", false);
          json.put(KEY_PASSWORD, this.password);
        }
      } catch (JSONException e) {
        throw MLExceptionHandler.encodeJsonError(KEY_AUTH_DATA, e);
      }
    }
    return json;
  }

  /**
   * Removes the user-only keys from the passed object before the superclass sees it, so the
   * caller's JSON is changed. authData is merged key by key, not replaced. Example:
   * {"anonymous":null,"x":{...}} stores both entries but adds only "x" to the linked names; names
   * already linked are not removed here.
   */
  @Override
  void mergeFromServer(JSONObject object, MLDecoder decoder, boolean completeData) {
    if (object.has(KEY_SESSION_TOKEN)) {
      try {
        this.sessionToken = object.getString(KEY_SESSION_TOKEN);
        object.remove(KEY_SESSION_TOKEN);
      } catch (JSONException e) {
        throw MLExceptionHandler.parseJsonError(e);
      }
    }

    if (object.has(KEY_AUTH_DATA)) {
      JSONObject authData = null;

      try {
        authData = object.getJSONObject(KEY_AUTH_DATA);
      } catch (JSONException e) {
        throw MLExceptionHandler.parseJsonError(e);
      }
      Iterator<String> it = authData.keys();
      while (it.hasNext()) {
        String authType = it.next();
        try {
          this.authData.put(authType, authData.get(authType));
          if(!authData.isNull(authType)){
            this.linkedServiceNames.add(authType);
          }
        } catch (JSONException e) {
          throw MLExceptionHandler.parseJsonError(e);
        }
      }

      object.remove(KEY_AUTH_DATA);
    }

    if (object.has(KEY_IS_NEW)) {
      try {
        this.isNew = object.getBoolean(KEY_IS_NEW);
        object.remove(KEY_IS_NEW);
      } catch (JSONException e) {
        throw MLExceptionHandler.parseJsonError(e);
      }
    }

    if (object.has(KEY_COIN)) {
      try {
        this.coin = object.getLong(KEY_COIN);
        object.remove(KEY_COIN);
      } catch (JSONException e) {
        throw MLExceptionHandler.parseJsonError(e);
      }
    }

    if(object.has(KEY_EMAIL_VERIFIED)){
      try {
        this.isEmailVerified = object.getBoolean(KEY_EMAIL_VERIFIED);
        object.remove(KEY_EMAIL_VERIFIED);
      } catch (JSONException e) {
        throw MLExceptionHandler.parseJsonError(e);
      }
    }

    super.mergeFromServer(object, decoder, completeData);
  }

  public boolean isNew() {
    synchronized (this.mutex) {
      return this.isNew;
    }
  }
  
  /**
   * Returns null when the value is missing or not a Boolean. mergeFromServer moves
   * emailVerified out of the object data into its field, so the field is read.
   */
  public Boolean isEmailVerified() {
    Object value = this.isEmailVerified;
    if (value instanceof Boolean) {
      return (Boolean) value;
    } else {
      return null;
    }
  }

  boolean isCurrentUser() {
    synchronized (this.mutex) {
      return this.isCurrentUser;
    }
  }

  public String getUserName() {
    return getString(KEY_USER_NAME);
  }

  public void setUserName(String username) {
    put(KEY_USER_NAME, username);
  }

  /**
   * Also marks the user dirty, so a password-only change still counts as a change to save.
   */
  @Override
  public void setPassword(String password) {
    synchronized (this.mutex) {
      this.password = password;
      this.isDirty = true;
    }
  }
  
  @Override
  String getPassword() {
    return this.password;
  }

  @Override
  boolean isDirty(boolean considerChildrenObjects) {
    return isDirty || super.isDirty(considerChildrenObjects);
  }

  public String getEmail() {
    return getString(KEY_EMAIL);
  }

  public void setEmail(String email) {
    put(KEY_EMAIL, email);
  }

  public String getSessionToken() {
    synchronized (this.mutex) {
      return this.sessionToken;
    }
  }
  
  @Override
  void setSessionToken(String sessionToken) {
    this.sessionToken = sessionToken;
  }

  public long getCoin() {
    return this.coin;
  }
  public String getPassportId() {
    return this.passportId;
  }

  /**
   * getCurrentUser is called before this user's mutex is taken. A non-lazy user needs an objectId.
   * A changed user that is neither lazy nor authenticated is rejected unless it matches the
   * current user's objectId.
   */
  @Override
  void validateSave() {
    MLUser currentUser = getCurrentUser();
    synchronized (this.mutex) {
      if (!isLazy() && (null == getObjectId())) {
        throw new IllegalStateException(
            "Cannot save a MLUser until it has been signed up. Call signUp first.");
      }

      if (!isLazy() && !isAuthenticated() && isDirty()
          && (currentUser == null || !getObjectId().equals(currentUser.getObjectId()))) {
        throw new IllegalStateException(
            "Cannot save a MLUser that is not authenticated.");
      }
    }
  }
  
  /**
   * Removes each entry whose value is null through the key iterator, unlinks that type, and tells
   * a registered provider to restore with null.
   */
  private void cleanUpAuthData() {
    synchronized (this.mutex) {
      Iterator<String> it = authData.keys();

      while (it.hasNext()) {
        String authType = it.next();
        if (authData.isNull(authType)) {
          it.remove();
          linkedServiceNames.remove(authType);
          if (sAuthenticationProviders.containsKey(authType)) {
            sAuthenticationProviders.get(authType).restoreAuthentication(null);
          }
        }
      }
    }
  }
  
  /**
   * The server result is applied first; null auth entries are then removed, and only after that is
   * the user made current and written to the file, so the file holds no null entries.
   */
  @Override
  void handleSaveResult(JSONObject json,
      Map<String, FieldOperation> operations) {
    super.handleSaveResult(json, operations);
    cleanUpAuthData();
    saveCurrentUser();
  }

  @Override
  void handleSignUpResult(JSONObject json,
      Map<String, FieldOperation> operations) {
    // isNew is set after the user has been written to disk; the data file never stores isNew, so
    // the flag lives only in memory.
    handleSaveResult(json, operations);
    this.isNew = true;
  }
  
  @Override
  AbstractUser handleLoginResult(JSONObject json,
      Map<String, FieldOperation> operations) {
    // Builds a new user from the JSON instead of updating this instance. That new object becomes
    // the current user, so callers must use the returned value.
    MLUser user = (MLUser) MLObject.fromJSON(json, "_User",true);
    user.saveCurrentUser();
    return user;
  }
  
  @Override
  void handleLogOutResult(boolean successed) {
  }
  
  /**
   * Used by the anonymous sign-up merge (UserCommandCreator.signUp): changes made in place to
   * container values are recorded as operations first, so mergeFrom copies them too.
   */
  void prepareForMerge() {
    synchronized (super.mutex) {
      checkForChangesToContainers();
    }
  }

  /**
   * Copies the pending (not yet sent) changes of another user into this one.
   */
  void mergeFrom(MLUser other) {
    Map<String, FieldOperation> operations;
    synchronized (((MLObject) other).mutex) {
      // Copies only the newest operation set, under the other user's lock, so it can then be
      // applied without holding that lock. The map is a shallow copy, so both users share the same
      // FieldOperation objects.
      operations = new LinkedHashMap<String, FieldOperation>(other.operationSetQueue.getLast());
    }
    for (Map.Entry<String, FieldOperation> entry : operations.entrySet()) {
      performOperation(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Drops the pending (not yet sent) changes.
   */
  void resetChanges() {
    synchronized (super.mutex) {
      // Clears only the newest set; earlier sets in the queue are kept, and the estimated values
      // are rebuilt from what remains.
      operationSetQueue.getLast().clear();
      rebuildEstimatedData();
    }
  }

  /**
   * Takes over the server state and the user state (session token, auth data, flags) of another
   * user, e.g. the anonymous current user that a sign-up was merged into.
   */
  void copyFrom(MLUser other) {
    // mergeFromObject runs before any lock is taken, and the locks are then held in the order this
    // user, then other. authData is deep-copied through its string form so later edits stay
    // separate. The link names are copied into the existing set so readOnlyLinkedServiceNames
    // keeps reflecting them.
    mergeFromObject(other);
    synchronized (this.mutex) {
      synchronized (other.mutex) {
        this.sessionToken = other.sessionToken;
        this.isNew = other.isNew;
        this.coin = other.coin;
        this.isEmailVerified = other.isEmailVerified;
        this.isLazy = other.isLazy;
        try {
          this.authData = new JSONObject(other.authData.toString());
        } catch (JSONException e) {
          throw MLExceptionHandler.parseJsonError(e);
        }
        this.linkedServiceNames.clear();
        this.linkedServiceNames.addAll(other.linkedServiceNames);
      }
    }
  }

  @Override
  void validateDelete() {
    synchronized (this.mutex) {
      super.validateDelete();
      // An unauthenticated user can be deleted only when it has no changes that have not been
      // sent.
      if (!this.isAuthenticated() && this.isDirty()) {
        throw new IllegalArgumentException(
            "Cannot delete a MLUser that is not authenticated.");
      }
    }
  }
  
  @Override
  boolean isKeyMutable(String key) {
    return super.isKeyMutable(key) && !immutable_fields.contains(key);
  }

}
