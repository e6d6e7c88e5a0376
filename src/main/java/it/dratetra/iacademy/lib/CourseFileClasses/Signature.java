/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

public class Signature {
}
