// Stand-in for io.sentry.protocol Contexts, SentryId and User.
package io.sentry.protocol

class Contexts

class SentryId

class User
