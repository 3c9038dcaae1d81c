package org.fenrito.meditations;

/**
 * The books that the messages come from: the footer of each message names its book, by
 * BookIndex[message index], with links to the book and to its app where it has them. The books
 * here are placeholders of this project's own.
 */
public class Books {
    public static Data.Book[] Books = new Data.Book[]{
        new Data.Book("Morning Light: Readings for a New Day",
            "Placeholder text \u00a9 Fenrito Books",
            "https://books.recovery-foundation.example/morning-light",
            "https://apps.recovery-foundation.example/morning-light"),
        new Data.Book("Steady Steps: Thoughts for the Road",
            "Placeholder text \u00a9 Fenrito Books",
            "https://books.recovery-foundation.example/steady-steps",
            "https://apps.recovery-foundation.example/steady-steps"),
        new Data.Book("Open Doors",
            "Placeholder text \u00a9 Fenrito Books",
            "https://books.recovery-foundation.example/open-doors",
            ""),
    };

    public static int[] BookIndex = new int[]{
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2,
        2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
        2, 2, 2, 2, 2, 2, 2
    };
}
