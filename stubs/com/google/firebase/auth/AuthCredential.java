// Stand-in for Firebase Auth (sign-in service): the base type of sign-in credentials.
package com.google.firebase.auth;

public abstract class AuthCredential {
}
