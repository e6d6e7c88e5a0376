/*
 * Plain holder pairing a token string with a course identifier string.
 */
package it.dratetra.iacademy.lib.LogIn;

public class CourseAccess
{
    public String token;
    public String course_identifier;
}
