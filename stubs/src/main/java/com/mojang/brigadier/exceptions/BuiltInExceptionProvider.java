// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package com.mojang.brigadier.exceptions;

/** The errors that Brigadier itself raises. */
public interface BuiltInExceptionProvider {
    Dynamic2CommandExceptionType integerTooLow();
    Dynamic2CommandExceptionType integerTooHigh();
    Dynamic2CommandExceptionType floatTooLow();
    Dynamic2CommandExceptionType floatTooHigh();
    DynamicCommandExceptionType literalIncorrect();
    SimpleCommandExceptionType readerExpectedEndOfQuote();
    DynamicCommandExceptionType readerInvalidEscape();
    DynamicCommandExceptionType readerInvalidInt();
    SimpleCommandExceptionType readerExpectedInt();
    DynamicCommandExceptionType readerInvalidDouble();
    SimpleCommandExceptionType readerExpectedDouble();
    DynamicCommandExceptionType readerInvalidFloat();
    SimpleCommandExceptionType readerExpectedFloat();
    SimpleCommandExceptionType dispatcherUnknownCommand();
    SimpleCommandExceptionType dispatcherUnknownArgument();
    SimpleCommandExceptionType dispatcherExpectedArgumentSeparator();
    DynamicCommandExceptionType dispatcherParseException();
}
