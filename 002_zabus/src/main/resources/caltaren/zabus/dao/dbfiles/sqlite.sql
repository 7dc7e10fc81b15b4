CREATE TABLE versions (
    type varchar(10) NOT NULL,
    version bigint NOT NULL
);

INSERT INTO versions (type, version) VALUES ('db', 63);

CREATE TABLE upgrade (
    app_random_id varchar(64) NOT NULL,
    start_time text
);

CREATE TABLE printing_settings_footer (
    printing_settings_footer_id INTEGER PRIMARY KEY,
    name varchar(255),
    street varchar(255),
    postal_code varchar(20),
    city varchar(255),
    nip varchar(20),
    regon varchar(20),
    no_contract_nfz varchar(50),
    phone_reception varchar(50),
    phone varchar(50),
    email varchar(255),
    web_page varchar(255),
    resort_code varchar(50),
    is_deleted boolean NOT NULL DEFAULT 0
);

CREATE TABLE "user" (
    userid INTEGER PRIMARY KEY,
    login varchar(64) NOT NULL UNIQUE,
    password varchar(255),
    firstname varchar(255),
    lastname varchar(255),
    reception boolean NOT NULL DEFAULT 0,
    "viewTimetable" boolean NOT NULL DEFAULT 1,
    timetablecolor integer NOT NULL DEFAULT -256,
    "editAllData" boolean NOT NULL DEFAULT 0,
    ewus_profile_id integer,
    schedulermonbegin varchar(5) DEFAULT '08:00',
    schedulermonend varchar(5) DEFAULT '16:00',
    schedulertuebegin varchar(5) DEFAULT '08:00',
    schedulertueend varchar(5) DEFAULT '16:00',
    schedulerwedbegin varchar(5) DEFAULT '08:00',
    schedulerwedend varchar(5) DEFAULT '16:00',
    schedulerthubegin varchar(5) DEFAULT '08:00',
    schedulerthuend varchar(5) DEFAULT '16:00',
    schedulerfribegin varchar(5) DEFAULT '08:00',
    schedulerfriend varchar(5) DEFAULT '16:00',
    schedulersatbegin varchar(5) DEFAULT '08:00',
    schedulersatend varchar(5) DEFAULT '16:00',
    schedulersunbegin varchar(5) DEFAULT '08:00',
    schedulersunend varchar(5) DEFAULT '16:00',
    schedulerbreak varchar(5) DEFAULT '00:05',
    schedulerlength varchar(5) DEFAULT '00:25',
    schedulermonenabled boolean NOT NULL DEFAULT 1,
    schedulertueenabled boolean NOT NULL DEFAULT 1,
    schedulerwedenabled boolean NOT NULL DEFAULT 1,
    schedulerthuenabled boolean NOT NULL DEFAULT 1,
    schedulerfrienabled boolean NOT NULL DEFAULT 1,
    schedulersatenabled boolean NOT NULL DEFAULT 0,
    schedulersunenabled boolean NOT NULL DEFAULT 0,
    showtoothnumber boolean NOT NULL DEFAULT 1,
    isdoctor boolean NOT NULL DEFAULT 1,
    can_print boolean NOT NULL DEFAULT 0,
    specialization varchar(255),
    nr_pwz varchar(50),
    date_format varchar(50),
    printing_footer_profile_id integer,
    password_remember boolean NOT NULL DEFAULT 0,
    can_print_visits boolean NOT NULL DEFAULT 0,
    administrator boolean NOT NULL DEFAULT 0,
    pass_must_changed boolean NOT NULL DEFAULT 0,
    hash boolean NOT NULL DEFAULT 0,
    last_change text
);

INSERT INTO "user" (login, password, firstname, lastname, "viewTimetable", "editAllData", isdoctor, can_print, can_print_visits, administrator, hash, last_change) VALUES ('admin', 'd033e22ae348aeb5660fc2140aec35850c4da997', 'Administrator', '', 0, 1, 0, 1, 1, 1, 1, date('now') || ' 00:00:00');

CREATE TABLE user_doctor_order (
    id INTEGER PRIMARY KEY,
    user_id integer NOT NULL,
    doctor_id integer NOT NULL,
    orderval integer NOT NULL
);

CREATE TABLE appointment (
    appointmentid INTEGER PRIMARY KEY,
    description text,
    userid integer,
    organizer_description text,
    data text,
    duration text,
    patientid integer,
    creatorid integer,
    type integer NOT NULL DEFAULT 0,
    visit_purpose text,
    reminder_sms_sent boolean NOT NULL DEFAULT 0,
    reminder_email_sent boolean NOT NULL DEFAULT 0
);

CREATE TABLE appointment_history (
    id INTEGER PRIMARY KEY,
    user_id integer,
    appointment_id integer,
    patient_id integer,
    data_zmiany text,
    type varchar(50),
    old text,
    new text,
    opis_zmiany text
);

