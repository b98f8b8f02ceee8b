/*
 * Declares an empty class with no members or behavior.
 */
package framework.base.model

class ReminderEntryExternalSynthetic0
