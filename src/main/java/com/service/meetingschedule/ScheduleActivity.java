package com.service.meetingschedule;

/**
 * The students' schedule (MainActivity's tray entry 19): the student assignments of the week of the date the caller
 * passes, listed as S89ListActivity lists them.
 */
public class ScheduleActivity extends S89ListActivity {
}
