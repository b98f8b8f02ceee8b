/*
 * An Exception carrying only a message, with no other fields.
 */
package framework.base.util

class CustomException(message: String) : Exception(message)
