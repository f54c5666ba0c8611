/*
 * Holds one chat message with its room, text, sender, server timestamp and an optional phone
 * number. Equality and hashing use only sender and timestamp, so two messages from the same sender
 * with the same timestamp count as equal even when room or body differ, and a set keeps only one
 * of them. All fields are mutable, so changing sender or timestamp while an instance sits in a
 * hash-based collection makes it unreachable by lookup.
 */
package tormeza.ldpro4.matrix;

import java.util.Objects;

public class MMessage {

    private String roomId;
    private String roomName;
    private String body;
    private String sender;
    private String so_dienthoai;
    private long origin_server_ts;

    /**
     * This form leaves the phone number null.
     */
    public MMessage(String roomId, String roomName,  String body, String sender, long origin_server_ts) {
        this.roomId = roomId;
        this.roomName = roomName;
        this.body=body;
        this.sender = sender;
        this.origin_server_ts = origin_server_ts;
    }
    public MMessage(String roomId, String roomName,  String body, String sender, long origin_server_ts,String soDienThoai) {
        this.roomId = roomId;
        this.roomName = roomName;
        this.body = body;
        this.sender = sender;
        this.origin_server_ts = origin_server_ts;
        this.so_dienthoai = soDienThoai;
    }
    public String getSoDienThoai() {
        return so_dienthoai;
    }

    public void setSoDienThoai(String so_dienthoai) {
        this.so_dienthoai = so_dienthoai;
    }
    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public long getOrigin_server_ts() {
        return origin_server_ts;
    }

    public void setOrigin_server_ts(long origin_server_ts) {
        this.origin_server_ts = origin_server_ts;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MMessage mMessage = (MMessage) o;
        // Room, body and phone number are ignored, matching hashCode below.
        return origin_server_ts == mMessage.origin_server_ts && Objects.equals(sender, mMessage.sender);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sender, origin_server_ts);
    }

    @Override
    public String toString() {
        // Room id, room name and phone number are left out of the text.
        return "MMessage{" +
                "sender='" + sender + '\'' +
                "body='" + body + '\'' +
                ", ts=" + origin_server_ts +
                '}';
    }
}
