-- SnapDragon Lab database schema (plain PostgreSQL).
-- Column names follow the app's serialised models (@SerialName).

create extension if not exists pgcrypto;

create table staff (
    id uuid primary key,
    email text not null unique,
    name text,
    role text not null default 'User',
    approved boolean not null default false,
    created_at timestamptz not null default now(),
    address_line1 text,
    city text,
    state text,
    zip text,
    avatar_path text,
    specialty text,
    is_driver boolean not null default false,
    phone text,
    location_tracking_enabled boolean not null default false,
    hidden_from_messaging boolean not null default false
);

create table clients (
    id uuid primary key default gen_random_uuid(),
    name text not null,
    created_at timestamptz not null default now()
);

create sequence case_order_number_seq start 1001;

create table cases (
    id uuid primary key default gen_random_uuid(),
    submitted_by uuid not null references staff(id),
    patient_ref text,
    case_type text not null,
    notes text,
    rush boolean not null default false,
    status text not null default 'Submitted',
    created_at timestamptz not null default now(),
    file_path text,
    file_name text,
    file_size bigint,
    order_number text not null default nextval('case_order_number_seq')::text,
    case_class text not null default 'Fixed',
    assigned_to uuid references staff(id),
    tooth_numbers integer[],
    archived boolean not null default false,
    original_order_number text,
    practice_name text,
    client_id uuid references clients(id),
    due_date date,
    impression_type text not null default 'Digital Scan',
    retention_requested boolean not null default false,
    pan_id text,
    delivered_by uuid references staff(id),
    fitment_statement text,
    fitment_accepted_at timestamptz
);

create table case_attachments (
    id uuid primary key default gen_random_uuid(),
    case_id uuid not null references cases(id) on delete cascade,
    uploaded_by uuid not null references staff(id),
    file_path text not null,
    file_name text not null,
    file_size bigint not null default 0,
    created_at timestamptz not null default now()
);

create table case_status_history (
    id uuid primary key default gen_random_uuid(),
    case_id uuid not null references cases(id) on delete cascade,
    status text not null,
    changed_by uuid references staff(id),
    changed_at timestamptz not null default now()
);

create table case_notes (
    id uuid primary key default gen_random_uuid(),
    case_id uuid not null references cases(id) on delete cascade,
    author_id uuid not null references staff(id),
    body text not null,
    created_at timestamptz not null default now()
);

create table case_try_ins (
    id uuid primary key default gen_random_uuid(),
    case_id uuid not null references cases(id) on delete cascade,
    attempt integer not null default 1,
    sent_at timestamptz not null default now(),
    returned_at timestamptz,
    outcome text,
    notes text,
    sent_by_name text,
    received_by_name text
);

create table messages (
    id uuid primary key default gen_random_uuid(),
    sender_id uuid not null references staff(id),
    recipient_id uuid not null references staff(id),
    body text not null default '',
    created_at timestamptz not null default now(),
    read_at timestamptz,
    file_url text,
    file_name text,
    file_size bigint,
    case_id uuid references cases(id) on delete set null
);

create table time_entries (
    id uuid primary key default gen_random_uuid(),
    staff_id uuid not null references staff(id),
    clock_in timestamptz not null default now(),
    clock_out timestamptz
);

create table time_off_requests (
    id uuid primary key default gen_random_uuid(),
    staff_id uuid not null references staff(id),
    start_date date not null,
    end_date date not null,
    reason text,
    status text not null default 'pending',
    requested_at timestamptz not null default now()
);

create table driver_locations (
    id uuid primary key default gen_random_uuid(),
    staff_id uuid not null references staff(id),
    time_entry_id uuid not null references time_entries(id),
    lat double precision not null,
    lng double precision not null,
    recorded_at timestamptz not null default now()
);

create table app_releases (
    id uuid primary key default gen_random_uuid(),
    version_name text not null,
    apk_url text not null,
    release_notes text,
    created_at timestamptz not null default now()
);

create table invitation_requests (
    id uuid primary key default gen_random_uuid(),
    name text not null,
    email text not null,
    note text,
    created_at timestamptz not null default now()
);
