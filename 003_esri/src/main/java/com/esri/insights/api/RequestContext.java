/*
 * Carries the caller's identity and a per-request ServerTiming down a call stack. User exposes
 * three flags. Anonymous is a singleton for which only isAnonymous is true. NamedUser needs a
 * non-empty name and a non-null Token. Admin extends NamedUser and turns isAdmin on, so an Admin
 * reports both isNamedUser and isAdmin as true. Token pairs a value with an optional referer.
 */
package com.esri.insights.api;

import com.esri.insights.api.metrics.ServerTiming;
import com.esri.insights.api.metrics.ServerTimingImpl;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * This class describes the settings passed through a call stack of api library.
 */
public class RequestContext {
    private final User user;
    /**
     * Each context builds its own ServerTimingImpl, so timings are kept separately for each
     * request.
     */
    private final ServerTiming serverTiming = new ServerTimingImpl();

    public RequestContext(User user) {
        // A null user fails here with NullPointerException; a caller with no identity passes
        // Anonymous.INSTANCE.
        this.user = Objects.requireNonNull(user);
    }

    @JsonIgnore
    public User getUser() {
        return user;
    }

    public ServerTiming getServerTiming() {
        return serverTiming;
    }

    public interface User {
        boolean isAdmin();

        boolean isAnonymous();

        boolean isNamedUser();
    }

    public static class Anonymous implements User {

        public static final Anonymous INSTANCE = new Anonymous();

        /**
         * The private constructor keeps INSTANCE as the only Anonymous object.
         */
        private Anonymous() {
        }

        @Override
        public boolean isNamedUser() {
            return false;
        }

        @Override
        public boolean isAdmin() {
            return false;
        }

        @Override
        public boolean isAnonymous() {
            return true;
        }
    }

    public static class NamedUser implements User {
        private final String name;
        private final Token token;

        public NamedUser(String name, @Nonnull Token token) {
            // StringUtils.isEmpty rejects both null and "", but a whitespace-only name such as " "
            // is accepted.
            if (StringUtils.isEmpty(name)) {
                throw new IllegalArgumentException("name cannot be empty");
            }
            Objects.requireNonNull(token);
            this.token = token;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean isNamedUser() {
            return true;
        }

        @Override
        public boolean isAdmin() {
            return false;
        }

        @Override
        public boolean isAnonymous() {
            return false;
        }

        public Token getToken() {
            return token;
        }
    }

    public static class Admin extends NamedUser {

        public Admin(String name, @Nonnull Token token) {
            super(name, token);
        }

        @Override
        public boolean isAdmin() {
            return true;
        }
    }

    public static class Token {
        private final String value;
        private final String referer;

        public Token(String value, String referer) {
            this.value = value;
            this.referer = referer;
        }

        @Nullable
        public String getReferer() {
            return referer;
        }

        @Override
        public String toString() {
            // Returns the raw token value, so concatenating a Token into a string embeds the value
            // itself.
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Token token = (Token) o;
            // The referer may be null on either side; Objects.equals treats two null referers as
            // equal.
            return value.equals(token.value) &&
                   Objects.equals(referer, token.referer);
        }

        @Override
        public int hashCode() {
            return Objects.hash(value, referer);
        }
    }
}
