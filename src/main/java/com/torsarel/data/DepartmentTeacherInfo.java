/*
 * Holds one department's name, its position index and the teachers listed under it.
 */
package com.torsarel.data;

import java.util.ArrayList;

public class DepartmentTeacherInfo {
    public int index;
    public String departmentName;
    public ArrayList<TeacherInfo> teacherInfos;
}
