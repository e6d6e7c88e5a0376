package it.dratetra.iacademy.lib.database.validators;

/**
 * Abstract data validator.
 */
public abstract class AbstractValidator
{
    /**
     * Validates given data, to define whether it has any syntactical mistakes.
     *
     * @param data to validate.
     * @return true if data is valid, otherwise false.
     */
    public abstract boolean validate(Object data);
}
