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

CREATE TABLE city (
    cityid INTEGER PRIMARY KEY,
    city TEXT NOT NULL UNIQUE
)

CREATE TABLE patient (
    patientid INTEGER PRIMARY KEY,
    nr INTEGER,
    firstname TEXT,
    lastname TEXT,
    birthday TEXT,
    cityid INTEGER,
    citycode TEXT,
    country TEXT,
    street TEXT,
    phonenumber TEXT,
    phonenumber2 TEXT,
    phonehomenumber TEXT,
    email TEXT,
    alergia TEXT,
    nadcisnienie BOOLEAN NOT NULL DEFAULT 0,
    cukrzyca BOOLEAN NOT NULL DEFAULT 0,
    chorobaserca TEXT,
    astma BOOLEAN NOT NULL DEFAULT 0,
    skazakrwotoczna BOOLEAN NOT NULL DEFAULT 0,
    epilepsja BOOLEAN NOT NULL DEFAULT 0,
    zoltaczka BOOLEAN NOT NULL DEFAULT 0,
    zoltaczkadata TEXT,
    zoltaczkatype TEXT,
    gruzlica BOOLEAN NOT NULL DEFAULT 0,
    aids BOOLEAN NOT NULL DEFAULT 0,
    przeszczep BOOLEAN NOT NULL DEFAULT 0,
    choroby TEXT,
    przyjmowaneleki TEXT,
    znieczulony BOOLEAN NOT NULL DEFAULT 0,
    remindersms BOOLEAN NOT NULL DEFAULT 0,
    remindersms2 BOOLEAN NOT NULL DEFAULT 0,
    reminderemail BOOLEAN NOT NULL DEFAULT 0,
    reminderold BOOLEAN NOT NULL DEFAULT 1,
    reminderold_time TEXT,
    oldremindsent BOOLEAN NOT NULL DEFAULT 0,
    wadyzgryzu TEXT,
    modificationdate TEXT,
    login TEXT,
    pesel TEXT,
    doc_type TEXT,
    gender TEXT,
    createdate TEXT,
    doctorid INTEGER,
    last_appointment TEXT
)

CREATE TABLE appointment_tooth (
    appointment_tooth_id INTEGER PRIMARY KEY,
    appointmentid INTEGER NOT NULL,
    toothnumber INTEGER NOT NULL,
    tooth_type TEXT,
    crown_state INTEGER NOT NULL DEFAULT 0,
    plate_state INTEGER NOT NULL DEFAULT 0,
    area_states TEXT,
    edge_states TEXT
)

CREATE TABLE "authorization" (
    authorization_id INTEGER PRIMARY KEY,
    patient_id INTEGER NOT NULL,
    imie TEXT,
    nazwisko TEXT,
    typ TEXT,
    data TEXT
)

CREATE TABLE photo (
    photo_id INTEGER PRIMARY KEY,
    patient_id INTEGER NOT NULL,
    login TEXT,
    description TEXT,
    data TEXT,
    image BLOB,
    thumb BLOB
)

CREATE TABLE prescription_series (
    prescription_series_id INTEGER PRIMARY KEY,
    user_id INTEGER,
    number_from TEXT,
    number_to TEXT,
    data TEXT
)

CREATE TABLE prescription (
    prescription_id INTEGER PRIMARY KEY,
    patient_id INTEGER NOT NULL,
    prescription_series_id INTEGER,
    number TEXT,
    data TEXT,
    content TEXT
)

CREATE TABLE ewus_profile (
    ewus_profile_id INTEGER PRIMARY KEY,
    login TEXT,
    password TEXT,
    domain TEXT,
    auto_update BOOLEAN NOT NULL DEFAULT 0
)

