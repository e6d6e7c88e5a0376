package it.dratetra.iacademy.lib.database.validators;

/**
 * Validator which performs no validation.
 */
public class AnyValidator extends AbstractValidator
{

    @Override
    public boolean validate(Object object)
    {
        return true;
    }
}
