// Stand-in for Firebase Auth (sign-in service): the result of a successful sign-in.
package com.google.firebase.auth;

public interface AuthResult {
}
