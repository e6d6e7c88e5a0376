/*
 * A sound-kind action button that stores the "buttonsound" value in the inherited action field,
 * which getSound reads back.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

public class SoundButton extends ActionButton
{
    public SoundButton(XMLPropertyListConfiguration rawButton, String buttonKey)
    {
        super( rawButton, buttonKey, ActionKind.SOUND );
        this.setSound( rawButton.getConfiguration( "buttonsound" ) );
    }

    public String getSound()
    {
        return this.action;
    }

    public void setSound( String sound )
    {
        this.action = sound;
    }
}
