/*
 * Checks the password length bounds at both edges, where 8 and 256 pass while 7 and 257 throw, and
 * that null gets the same too-short message as a short password.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class PasswordPolicyTest {
    @Test
    public void passwordNeeds8To256Characters() {
        // Validation reports failure only by throwing, so these calls returning normally is the
        // check.
        PasswordPolicy.validate("x".repeat(8));
        PasswordPolicy.validate("x".repeat(256));
        String tooShort = "Ο κωδικός πρόσβασης θέλει τουλάχιστον 8 χαρακτήρες.";
        assertEquals(tooShort, assertThrows(IllegalArgumentException.class,
                () -> PasswordPolicy.validate("x".repeat(7))).getMessage());
        assertEquals(tooShort, assertThrows(IllegalArgumentException.class,
                () -> PasswordPolicy.validate(null)).getMessage());
        assertEquals("Ο κωδικός πρόσβασης είναι πολύ μεγάλος.", assertThrows(IllegalArgumentException.class,
                () -> PasswordPolicy.validate("x".repeat(257))).getMessage());
    }
}
