/*
 * STAND-IN for the IM client library and its long-link server: users, groups and messages kept in
 * memory, with only the members the SDK calls. Server-side pushes are calls the example makes.
 */
package com.ixriza.im.client.model;

import java.util.Objects;

public class Conversation {
    public enum ConversationType {
        Single(0), Group(1), ChatRoom(2), Channel(3);

        public final int value;

        ConversationType(int value) {
            this.value = value;
        }

        public static ConversationType type(int value) {
            for (ConversationType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("no conversation type " + value);
        }
    }

    public ConversationType type;
    public String target;
    public int line;

    public Conversation(ConversationType type, String target, int line) {
        this.type = type;
        this.target = target;
        this.line = line;
    }

    public boolean isGroup() {
        return type == ConversationType.Group;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Conversation && ((Conversation) o).type == type
                && Objects.equals(((Conversation) o).target, target) && ((Conversation) o).line == line;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, target, line);
    }
}
