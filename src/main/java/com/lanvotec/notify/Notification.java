package com.lanvotec.notify;

public class Notification {

    /**
     * A string identifying the notification.
     */
    public String name;

    /**
     * Reserved for receiver-specific information about the notification
     * (optional).
     */
    public int arg1;

    /**
     * Reserved for receiver-specific information about the notification
     * (optional).
     */
    public int arg2;

    /**
     * The object that issued the notification (optional). May be null.
     */
    public Object obj;

    /**
     * Creates a notification with the given name.
     */
    public Notification(String name) {
        this.name = name;
    }

    /**
     *
     * 方法描述：判断是否含有相同的消息
     */
    public boolean matchesName(String name) {
        // A null name never matches, not even a null argument. The comparison is exact and
        // case-sensitive.
        return this.name != null && this.name.equals(name);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        sb.append("name=").append(name);
        sb.append(",arg1=").append(arg1);
        sb.append(",arg2=").append(arg2);
        // obj appears only when non-null; arg1 and arg2 are always printed, e.g.
        // {name=x,arg1=0,arg2=0}.
        if (obj != null) {
            sb.append(",obj=").append(obj.toString());
        }
        sb.append("}");
        return sb.toString();
    }
}
