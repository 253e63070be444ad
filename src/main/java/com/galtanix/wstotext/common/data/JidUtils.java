package com.galtanix.wstotext.common.data;

/**
 * Provides useful utility functions for dealing with JIDs,
 * phone numbers and group chats
 */
public class JidUtils {

    /**
     * Returns the timestamp of a group chat.
     * @param jid the JID of the group chat.
     * @return the timestamp of a group chat.
     * @throws IllegalArgumentException if the JID is not a group chat.
     */
    public static String getGroupTimestamp(String jid) {
        // Non-group JIDs are rejected, which is why ContactCache calls the group helpers only
        // inside its isGroup branch.
        if (!isGroup(jid)) {
            throw new IllegalArgumentException(
                "\"" + jid + "\" is not a group");
        }
        /* remove domain and creator */
        jid = stripDomain(jid);
        int sepIdx = jid.indexOf('-');
        // Without a dash, the whole local part is returned as the timestamp.
        if (sepIdx != -1) {
            jid = jid.substring(sepIdx + 1, jid.length());
        }
        return jid;
    }

    /**
     * Returns the creator of a group chat.
     * @param jid the group to use.
     * @return the creator of the group chat.
     * @throws IllegalArgumentException if the JID is not a group chat.
     */
    public static String getGroupCreator(String jid) {
        if (!isGroup(jid)) {
            throw new IllegalArgumentException(
                "\"" + jid + "\" is not a group");
        }
        // The dash is searched in the full JID; because the domain follows the local part,
        // everything before the first dash is the creator.
        int sepIdx = jid.indexOf('-');
        if (sepIdx != -1) {
            jid = jid.substring(0, sepIdx);
        } else {
            jid = stripDomain(jid);
        }
        return jid;
    }

    /**
     * Removes the '@domain' portion from a JID.
     * @param jid a JID.
     * @return the JID without its domain, or an empty string if the JID is
     *         null or empty.
     */
    public static String stripDomain(String jid) {
        // Null or empty input yields an empty string rather than an exception; a JID with no '@'
        // is returned unchanged.
        if (jid == null || jid.length() == 0) {
            return "";
        }
        int end = jid.indexOf('@');
        if (end != -1) {
            jid = jid.substring(0, end);
        }
        return jid;
    }

    /**
     * Returns true if the given JID is a group, false otherwise.
     * @param jid the JID to check
     * @return true if the given JID is a group, false otherwise.
     */
    public static boolean isGroup(String jid) {
        return (jid != null && jid.endsWith("@g.us"));
    }

}
